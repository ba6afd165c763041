/*
 * Drives one android.media.MediaPlayer through a connect, play and stop cycle for subclasses that
 * only have to find the stream. play checks the network, moves to CONNECTING and calls onPlay; the
 * subclass answers with playUri, whose asynchronous prepare ends in onPrepared, which starts
 * playback, reports PLAYING and calls onPlaying. stop, setError and release all go through
 * stopPlayback, which frees the platform player, calls onStopped and clears the cue point. All of
 * these share the session counter, so work started for an earlier play is dropped when it returns.
 */
package com.brivalor.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Base of the players: state, error code and listeners. A subclass finds the stream to play and
 * hands it to playUri, which plays it with android.media.MediaPlayer.
 * Every callback is posted to the main thread and passes the player itself.
 */
public abstract class MediaPlayer implements android.media.MediaPlayer.OnPreparedListener,
                                            android.media.MediaPlayer.OnErrorListener,
                                            android.media.MediaPlayer.OnCompletionListener {

    public enum State {
        STOPPED, CONNECTING, PLAYING, ERROR, RELEASED
    }

    public enum Error {
        CONNECTION_FAILED, CONNECTION_TIMOUT, NO_NETWORK, INVALID_URI, GEOBLOCKED, UNEXPECTED_END_OF_MEDIA
    }

    public interface OnCuePointReceivedListener {
        /** A null cue point means "clear". */
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnMediaPlayerStateChangedListener {
        void onMediaPlayerStateChanged(MediaPlayer player, State state);
    }

    protected final Context mContext;
    /**
     * Bound to the main looper, so state callbacks and runOnMainThread work always run on the main
     * thread, whatever thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnCuePointReceivedListener mCuePointListener;
    private OnMediaPlayerStateChangedListener mStateListener;
    /**
     * Exists only between playUri and the next stopPlayback; the listener methods compare against
     * it to ignore callbacks from a player that was already released.
     */
    private android.media.MediaPlayer mMediaPlayer;
    private State mState = State.STOPPED;
    private Error mErrorCode;
    private float mVolume = 1f;

    /** Incremented by each play, stop, error and release, so late results of a former session are dropped. */
    private int mSession;

    protected MediaPlayer(Context context) {
        mContext = context.getApplicationContext();
    }


    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        mCuePointListener = listener;
    }


    public void setOnMediaPlayerStateChangedListener(OnMediaPlayerStateChangedListener listener) {
        mStateListener = listener;
    }


    public State getState() {
        return mState;
    }


    /** The reason of the last ERROR state. */
    public Error getErrorCode() {
        return mErrorCode;
    }


    public void play() {
        // Acts only from rest: a call while CONNECTING or PLAYING is ignored, and after release
        // play does nothing.
        if (mState == State.STOPPED || mState == State.ERROR) {
            mSession++;
            // Clears the cue point of the former session before anything new is reported.
            notifyCuePointReceived(null);
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo == null || !networkInfo.isConnected()) {
                setError(Error.NO_NETWORK);
            } else {
                setState(State.CONNECTING);
                // onPlay gets the session number that it must pass back to runOnMainThread.
                onPlay(mSession);
            }
        }
    }


    public void stop() {
        // stopPlayback runs before the state changes, so onStopped still sees the former state.
        if (mState != State.STOPPED && mState != State.RELEASED) {
            stopPlayback(false);
            setState(State.STOPPED);
        }
    }


    public void release() {
        if (mState != State.RELEASED) {
            stopPlayback(true);
            setState(State.RELEASED);
        }
    }


    /** @param volume from 0 (mute) to 1 (full volume). */
    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }


    /**
     * Called by play() in the CONNECTING state: find the stream and call playUri on the main thread.
     */
    protected abstract void onPlay(int session);


    /**
     * Called once the stream plays.
     */
    protected void onPlaying(int session) {
    }


    /**
     * Called on stop, error and release: end the work started by onPlay and onPlaying.
     */
    protected void onStopped(boolean released) {
    }


    /**
     * Plays a stream. Must be called on the main thread.
     */
    protected void playUri(Uri uri) {
        mMediaPlayer = new android.media.MediaPlayer();
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        // The listeners are set before prepareAsync, so no prepare, error or completion event is
        // missed.
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setVolume(mVolume, mVolume);

        try {
            mMediaPlayer.setDataSource(mContext, uri);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure of setDataSource or prepareAsync is reported as INVALID_URI; setError,
            // through stopPlayback, releases the half-set-up player.
            setError(Error.INVALID_URI);
        }
    }


    /**
     * Runs the given code on the main thread, unless the session has ended by then.
     */
    protected void runOnMainThread(final int session, final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Example: a lookup started in session 3 posts its result, the user then stops
                // (session 4), and the result is dropped when it runs.
                if (session == mSession) {
                    runnable.run();
                }
            }
        });
    }


    /**
     * Stops playback and reports the ERROR state with its error code.
     */
    protected void setError(Error errorCode) {
        mErrorCode = errorCode;
        stopPlayback(false);
        setState(State.ERROR);
    }


    /**
     * Reports a raw cue point. Must be called on the main thread.
     */
    protected void notifyCuePointReceived(Bundle cuePoint) {
        if (mCuePointListener != null) {
            mCuePointListener.onCuePointReceived(this, cuePoint);
        }
    }


    private void setState(final State state) {
        mState = state;
        // The state is captured in the runnable, so every change is delivered in order even when
        // several are posted before the looper runs; the listener is read when the runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStateListener != null) {
                    mStateListener.onMediaPlayerStateChanged(MediaPlayer.this, state);
                }
            }
        });
    }


    private void stopPlayback(boolean released) {
        // Invalidates all pending runOnMainThread work of the ending session.
        mSession++;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        onStopped(released);
        notifyCuePointReceived(null);
    }


    // android.media.MediaPlayer listeners
    //
    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        // Only the current platform player counts; a prepare that finishes after stop belongs to a
        // released one.
        if (mp == mMediaPlayer) {
            mp.start();
            setState(State.PLAYING);
            // Called after PLAYING is set, with the session that stays valid until the next stop,
            // error or release.
            onPlaying(mSession);
        }
    }


    /**
     * MEDIA_ERROR_TIMED_OUT in extra becomes CONNECTION_TIMOUT, and every other error becomes
     * CONNECTION_FAILED. Returning true marks the error as handled, so the platform does not also
     * call onCompletion.
     */
    @Override
    public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        if (mp == mMediaPlayer) {
            setError(extra == android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT ? Error.CONNECTION_TIMOUT : Error.CONNECTION_FAILED);
        }
        return true;
    }


    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        // A live stream has no end.
        if (mp == mMediaPlayer) {
            setError(Error.UNEXPECTED_END_OF_MEDIA);
        }
    }
}
