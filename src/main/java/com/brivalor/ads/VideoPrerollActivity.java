package com.brivalor.ads;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.brivalor.R;
import com.brivalor.util.AnimUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

/**
 * Video player activity used to display a VAST video preroll.
 */
public class VideoPrerollActivity extends Activity implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = VideoPrerollActivity.class.getSimpleName();

    private Bundle mAd;
    private AudioManager mAudioManager;
    private Uri mClickThroughUri;
    private Uri mClickTrackingUri;
    private View mLoadingView;
    private int mSeek = -1;
    private VideoView mVideoView;


    /**
     * Gets the MP4 media bundle of the linear ad.
     *
     * @return MediaBundle. Null if no compatible media is found.
     */
    public static Bundle getVideoAdMediaBundle(Bundle adBundle) {
        // Returns the first media whose MimeType equals "video/mp4" exactly. It returns null when
        // the ad, its "LinearAd" bundle or its media list is missing or empty, or when nothing
        // matches.
        Bundle linearAd;

        if (adBundle != null && ((linearAd = adBundle.getBundle("LinearAd")) != null)) {
            ArrayList<Bundle> mediaList = linearAd.getParcelableArrayList("Medias");
            if (mediaList == null || mediaList.size() == 0) {
                return null;
            }

            for (Bundle curMediaBundle : mediaList) {
                String mimeType = curMediaBundle.getString("MimeType");
                if ("video/mp4".equals(mimeType)) {
                    return curMediaBundle;
                }
            }
        }

        return null;
    }


    /**
     * Activity lifecycle - Create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the hardware buttons to control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ask for the audio focus
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Transient focus is requested because the preroll is short and focus is expected to
        // return afterwards.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        // Get the ad content
        int layoutResourceId = R.layout.tritonapp_adinterstitial_video;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAd = extras.getBundle("Ad");
            // The caller may swap the layout. Any replacement must contain tritonApp_ad_videoView,
            // which is used without a null check; the click-through and close buttons are
            // optional.
            layoutResourceId = extras.getInt("Layout", layoutResourceId);
        }
        Assert.assertNotNull("EXTRA_ADBUNDLE must be set.", mAd);

        // Set the content view
        setContentView(layoutResourceId);
        mLoadingView = findViewById(android.R.id.progress);
        mVideoView = (VideoView) findViewById(R.id.tritonApp_ad_videoView);

        // ClickTrackingUri
        Bundle linearAd = mAd.getBundle("LinearAd");
        // The ad must carry a "LinearAd" bundle; if it is null, this line throws
        // NullPointerException.
        mClickTrackingUri = linearAd.getParcelable("ClickTrackingUri");

        // ClickThroughUri
        mClickThroughUri = linearAd.getParcelable("ClickThroughUri");
        View clickThroughButton = findViewById(R.id.tritonApp_ad_button_clickThrough);
        if (clickThroughButton != null) {
            // The button is hidden only when both URIs are absent.
            if (mClickThroughUri == null && mClickTrackingUri == null) {
                clickThroughButton.setVisibility(View.GONE);
            }
            else {
                clickThroughButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tracking
                        AdsUtil.trackAsync(mClickTrackingUri);

                        // Tracking is sent on every click. Without a click-through URI the
                        // activity stays open.
                        if (mClickThroughUri != null) {
                            // Open the webpage in a browser
                            Intent intent = new Intent(Intent.ACTION_VIEW, mClickThroughUri);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
        }

        // Close button
        View closeButton = findViewById(R.id.tritonApp_ad_button_close);
        if (closeButton != null) {
            closeButton.requestFocus();
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }


    /**
     * Activity lifecycle - Resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // No saved position (-1) means the first resume. A pause before playback begins saves 0,
        // so the next resume only restarts the player it built, with no second impression.
        if (mSeek < 0) {
            AdsUtil.notifyImpression(mAd);

            Uri videoUri = getVideoUri();
            Log.w("Ads interstitial", TAG + ": Buffering video preroll: " + videoUri);

            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setKeepScreenOn(true);
            mVideoView.setVideoURI(videoUri);
            mVideoView.requestFocus();
        }
        else {
            mVideoView.requestFocus();
            mVideoView.seekTo(mSeek);
            mVideoView.start();
        }
    }


    /**
     * Activity lifecycle - Pause.
     */
    @Override
    protected void onPause() {
        // Pausing first means the saved position is where playback actually stopped.
        mVideoView.pause();
        mSeek = mVideoView.getCurrentPosition();

        setLoading(true);

        super.onPause();
    }


    /**
     * Activity lifecycle - Destroy.
     */
    @Override
    public void onDestroy() {
        setLoading(true);

        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
            mAudioManager = null;
        }

        // Release the video view
        if (mVideoView != null) {
            mVideoView.stopPlayback();

            mVideoView.setOnClickListener(null);
            // The listeners are cleared so no later player callback reaches this activity after it
            // is destroyed.
            mVideoView.setOnCompletionListener(null);
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnPreparedListener(null);
            mVideoView = null;
        }

        mLoadingView = null;

        super.onDestroy();
    }


    /**
     * Triggered by the Android Audio Focus API when the audio focus changed.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }


    /**
     * Triggered by the Android Media API when the clip finished to be playing.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }


    /**
     * Triggered by the Android Media API when an error occurred. The activity is closed if an error occurs.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.w("Ads interstitial", TAG + ": Video error what/extra: " + what + "/" + extra);
        finish();
        // Returning true marks the error as handled, so the completion listener is not also called
        // and finish runs only once for the error.
        return true;
    }


    /**
     * Triggered by the Android Media API when the media is ready to be played.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.w("Ads interstitial", TAG + ": Buffering completed. Starting video.");
        mVideoView.start();
        setLoading(false);
    }


    private Uri getVideoUri() {
        Bundle videoMedia = getVideoAdMediaBundle(mAd);
        return videoMedia == null ? null : (Uri)videoMedia.getParcelable("Uri");
    }

    private void setLoading(boolean visible) {
        if (visible) {
            AnimUtil.fadeIn(this, mLoadingView);
        }
        else {
            AnimUtil.fadeOut(this, mLoadingView);
        }
    }
}
