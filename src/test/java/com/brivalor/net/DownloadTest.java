/*
 * Tests the download layer against a local JDK HttpServer: DownloadCache eviction, HttpDownloader
 * handling of a short body, and DownloadService requesting a URI only once. The server counts
 * requests per path in mHits and holds every /slow request on mGate. That lets a test keep
 * download workers busy and then free them one permit at a time, while hits shows how often each
 * path was actually requested.
 */
package com.brivalor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.brivalor.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/** The download cache and service that the images and the configuration files come through. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Concurrent because the server's handler threads update it while the test thread reads it.
     */
    private final Map<String, Integer> mHits = new ConcurrentHashMap<>();
    /**
     * Starts with no permits, so every /slow request blocks until the test releases one.
     */
    private final Semaphore mGate = new Semaphore(0);

    @After
    public void end() {
        Host.end();
    }

    /** Past its size, the cache drops first the item that was used longest ago, whichever it is. */
    @Test
    public void oversizedCacheDropsTheLeastRecentlyUsedItem() throws Exception {
        // Each of the three URIs takes a turn as the least recently used one, with a fresh
        // directory and cache every round.
        String[] uris = {"http://images.example/1.png", "http://images.example/2.png", "http://images.example/3.png"};
        for (String oldest : uris) {
            File dir = Files.createTempDirectory("cache").toFile();
            DownloadCache cache = new DownloadCache();
            cache.setPrimaryDir(dir);
            cache.prepareCacheDir();
            // Three 10-byte files make 30 bytes, over the maximum of 25. Cleaning down to 20
            // therefore drops exactly one file.
            cache.setMaxSize(25);
            cache.setCleanSize(20);
            for (String uri : uris) {
                DownloadItem item = new DownloadItem();
                item.setUri(Uri.parse(uri));
                item.setCacheFile(dir, uri.substring(uri.lastIndexOf('/') + 1));
                Files.write(item.getCacheFile().toPath(), new byte[10]);
                cache.addItem(item);
            }
            // The 5 ms pause makes the later getItem accesses newer than the adds, so only the
            // file left untouched stays oldest.
            Thread.sleep(5);
            for (String uri : uris) {
                if (!uri.equals(oldest)) {
                    // Looking up the other two items marks them as recently used.
                    cache.getItem(Uri.parse(uri)).getCacheFile();
                }
            }
            cache.verifySize();
            for (String uri : uris) {
                assertEquals(oldest + " dropped, not " + uri, uri.equals(oldest), cache.getItem(Uri.parse(uri)) == null);
            }
        }
    }

    /** A body that ends before its length is a failed download: the cached copy and its ETag stay. */
    @Test
    public void truncatedBodyKeepsTheCachedCopy() throws Exception {
        HttpServer server = serve();
        File dir = Files.createTempDirectory("cache").toFile();
        DownloadItem item = new DownloadItem();
        item.setCacheFile(dir, "logo");
        // The cached copy and its ETag are what a failed download must leave unchanged.
        Files.write(item.getCacheFile().toPath(), "old".getBytes());
        item.setEtag("\"v1\"");
        try {
            // /cut announces 100 bytes but sends 10, so the download reports ERROR_UNKNOWN.
            assertEquals(HttpDownloader.DownloadResult.ERROR_UNKNOWN, HttpDownloader.download(uri(server, "/cut"), item));
        } finally {
            server.stop(0);
        }
        // The old content is untouched and the v2 ETag from the failed response was not stored.
        assertEquals("old", new String(Files.readAllBytes(item.getCacheFile().toPath())));
        assertEquals("\"v1\"", item.getEtag());
        // Only the original file is in the directory, so nothing partial was left beside it.
        assertEquals(1, dir.list().length);
    }

    /** A URI requested again while it downloads, or while it waits for a worker, is downloaded once. */
    @Test
    public void uriRequestedAgainIsDownloadedOnce() throws Exception {
        HttpServer server = serve();
        try {
            download(server, "/slow0");
            // The first /slow0 request reaches the server and then blocks on the gate.
            assertTrue(Host.run(5000, () -> hits("/slow0") == 1));
            download(server, "/slow0");
            // A second request for the same URI while the first is in flight produces no new hit
            // within 1 s, so Host.run returns false.
            assertFalse(Host.run(1000, () -> hits("/slow0") > 1));

            // The other three workers busy too, so both requests for /x wait in the queue.
            for (int i = 1; i < 4; i++) {
                download(server, "/slow" + i);
            }
            assertTrue(Host.run(5000, () -> hits("/slow1") + hits("/slow2") + hits("/slow3") == 3));
            download(server, "/x");
            download(server, "/x");
            // The pause lets both /x requests reach the queue before any worker frees up.
            Host.run(200, null);
            // One permit frees one held /slow request, so a single worker can take the queued /x.
            mGate.release();
            assertTrue(Host.run(5000, () -> hits("/x") == 1));
            assertFalse(Host.run(1000, () -> hits("/x") > 1));
        } finally {
            // Extra permits free every handler still blocked, so the server can stop and the
            // workers finish.
            mGate.release(100);
            server.stop(0);
        }
    }

    /** Counts each path's requests. /slow* waits for the gate, /cut ends its body early. */
    private HttpServer serve() throws Exception {
        // Port 0 asks the system for any free port; uri reads back the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so handlers blocked on the gate do not
        // hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mHits.merge(path, 1, Integer::sum);
            if (path.startsWith("/slow")) {
                mGate.acquireUninterruptibly();
            }
            exchange.getResponseHeaders().add("ETag", "\"v2\"");
            // The declared length is always 100, which makes the 10 bytes sent for /cut a short
            // body.
            exchange.sendResponseHeaders(200, 100);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[path.equals("/cut") ? 10 : 100]);
            body.flush();
            exchange.close();
        });
        server.start();
        return server;
    }

    private int hits(String path) {
        // Paths never requested count as 0.
        return mHits.getOrDefault(path, 0);
    }

    private static Uri uri(HttpServer server, String path) {
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static void download(HttpServer server, String path) {
        // Queues a download of the given path through the service, the way the app requests its
        // assets.
        DownloadService.downloadAsset(RuntimeEnvironment.getApplication(), uri(server, path), DownloadService.UpdateFrequency.ALWAYS);
    }
}
