/*
 * A local HTTP server with two kinds of answer. A request carrying both "name" and "msg" is passed
 * whole to the callback and gets an empty 200 reply. Any other request is served from the assets
 * by its path. Port 0 lets the system pick the port, so getPort is meaningful only once start has
 * bound.
 */
package com.solrafen.mediaplayer;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server on 127.0.0.1 (a free port) that serves the assets and hands the page's messages
 * (requests with the parameters "name" and "msg") to its callback.
 */
public class LocalServer extends NanoHTTPD {
    public interface ServerCallback {
        // Called on a server thread.
        void onMessage(Map<String, List<String>> params);
    }

    private final AssetManager mAssets;
    private final ServerCallback mCallback;

    public LocalServer(AssetManager assets, ServerCallback callback) {
        super("127.0.0.1", 0);
        mAssets = assets;
        mCallback = callback;
    }

    public int getPort() {
        return getListeningPort();
    }

    /** Binds before returning, then wakes a caller that waits on this server until it is alive. */
    @Override
    public void start() {
        try {
            super.start();
        } catch (IOException e) {
            // A bind failure is rethrown unchecked, since this override declares no checked
            // exception.
            throw new RuntimeException(e);
        }

        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, List<String>> params = session.getParameters();

        if (params.containsKey("name") && params.containsKey("msg")) {
            mCallback.onMessage(params);
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        }

        // The leading slash is dropped to get an asset path, e.g. "/www/index.html" opens
        // "www/index.html". The MIME type is taken from the file's extension, and a missing asset
        // gives 404.
        String path = session.getUri().substring(1);

        try {
            return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), mAssets.open(path));
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
    }
}
