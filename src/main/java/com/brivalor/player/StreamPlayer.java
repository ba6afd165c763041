/*
 * A player for a stream whose address is already known: onPlay reads the bundle's "Uri" and plays
 * it at once, with no lookup.
 */
package com.brivalor.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Plays the "Uri" of a stream bundle.
 */
public class StreamPlayer extends MediaPlayer {
    private final Bundle mStream;

    public StreamPlayer(Context context, Bundle stream) {
        super(context);
        mStream = stream;
    }


    @Override
    protected void onPlay(int session) {
        Uri uri = mStream.getParcelable("Uri");
        // A missing address gives INVALID_URI.
        if (uri == null) {
            setError(Error.INVALID_URI);
        } else {
            playUri(uri);
        }
    }
}
