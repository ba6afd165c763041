/*
 * Runs internet radio playback as a started Android service that is driven by action intents,
 * which the static helpers and the media-button receiver send. A PLAY intent releases any old
 * player, takes audio focus, and starts a TritonPlayer for the station, which then reports state
 * changes and cue points back through the listener callbacks. Each change is republished as a
 * sticky broadcast that carries the state, the station and the decoded cue point. It is mirrored
 * in a foreground notification whose artwork is downloaded asynchronously. Cue points are decoded
 * into track or ad bundles, and the enhancer or VAST parsers may refine them later. Stopping calls
 * stopSelf, and onDestroy releases the player, the parsers and the notifications.
 */
package com.brivalor;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.brivalor.ads.VastParser;
import com.brivalor.ads.data.AdBundle;
import com.brivalor.alarm.SleepService;
import com.brivalor.data.AlbumBundle;
import com.brivalor.data.ArtistBundle;
import com.brivalor.data.ImageBundle;
import com.brivalor.data.ImageVariantBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.media.npe.ImageEnhancer;
import com.brivalor.media.npe.MediaEnhancer;
import com.brivalor.parser.Parser;
import com.brivalor.player.MediaPlayer;
import com.brivalor.player.TritonPlayer;
import com.brivalor.station.StationBundle;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Play the station using TritonPlayer inside a service.
 * The notification will be presented in the Android Status Bar to allow user interaction with TritonPlayer.
 */
public class TritonPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
                                                            BitmapDownloader.OnBitmapDownloadedListener,
                                                            MediaPlayer.OnCuePointReceivedListener,
                                                            MediaPlayer.OnMediaPlayerStateChangedListener
{
    /**
     * Matches the sticky STATE_CHANGED broadcast. Passing it to registerReceiver with a null
     * receiver returns the last sticky intent, which is how the previously played station is
     * recovered.
     */
    private static final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter("com.brivalor.stationplayer.action.STATE_CHANGED");
    /**
     * Shared instance used to remove the sticky CUE_POINT_UPDATED broadcast, both when a new cue
     * point arrives and on destroy.
     */
    private static final Intent CUE_POINT_UPDATED_INTENT = new Intent("com.brivalor.stationplayer.action.CUE_POINT_UPDATED");
    private AudioManager mAudioManager;
    private BitmapDownloader mBitmapDownloader;
    private String mCuePointType;
    private Bundle mDecodedCuePoint;
    private MediaPlayer.Error mErrorCode;
    private boolean mForeground;
    /**
     * Starts as STOPPED, so a TOGGLE_PLAY_STOP received before anything has played starts
     * playback.
     */
    private MediaPlayer.State mState = MediaPlayer.State.STOPPED;
    private ComponentName mMediaButtonsReceiver;
    private MediaEnhancer mMediaEnhancer;
    private ImageEnhancer mMediaImageEnhancer;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    private TritonPlayer mPlayer;
    private Bundle mRawCuePoint;
    private Bundle mSleepExtras;
    private BroadcastReceiver mSleepReceiver;
    private Bundle mStation;
    private VastParser mVastParser;
    /**
     * Fallback square size in pixels for the notification artwork. On Honeycomb and later,
     * onCreate replaces it with the system's large icon width.
     */
    private int mLargeIconSize = 96;


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate() {
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Component registered with AudioManager so headset and media keys reach
        // MediaButtonReceiver while this app holds the media buttons.
        mMediaButtonsReceiver = new ComponentName(this, MediaButtonReceiver.class);

        // The last station, so the STOPPED broadcast of onDestroy keeps it even when nothing played
        Intent lastIntent = registerReceiver(null, PLAYER_RECEIVER_FILTER);
        if (lastIntent != null) {
            // The sticky intent keeps the station from the last run, so a later STOPPED broadcast
            // and a PLAY intent without a station still know which station to use.
            mStation = lastIntent.getBundleExtra("com.brivalor.extra.station");
        }

        // MediaEnhancer
        mMediaEnhancer = new MediaEnhancer(this);
        mMediaEnhancer.setParserListener(mMediaEnhancerListener);

        // MediaImageEnhancer
        mMediaImageEnhancer = new ImageEnhancer(this);
        mMediaImageEnhancer.setParserListener(mMediaImageEnhancerListener);

        // VastParser
        mVastParser = new VastParser(this);
        mVastParser.setParserListener(mVastParserListener);

        // Large icon declared in the notification drawer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The same size is used both to pick an image variant and as the target width and
            // height of the downloaded bitmap.
            mLargeIconSize = (int)getResources().getDimension(android.R.dimen.notification_large_icon_width);
        }

        // The notification builder must exist before the sleep sync result calls
        // updateNotification.
        initNotification();
        // The downloader is created before the sleep receiver is registered, because
        // updateNotification can reach setLargeIcon, and setLargeIcon uses mBitmapDownloader.
        registerDownloadReceiver();
        registerSleepReceiver();
    }



    @Override
    public void onDestroy() {
        unregisterDownloadReceiver();
        unregisterSleepReceiver();

        // Release resources
        releasePlayer();
        // setState(STOPPED) runs before the parsers are released further down. It calls
        // onCuePointReceived, which cancels all three parsers, so they must still exist at that
        // point.
        giveUpAudioFocus();
        // This broadcasts STOPPED together with the current station. Receivers that query the
        // sticky STATE_CHANGED intent afterwards therefore still find the last station.
        setState(MediaPlayer.State.STOPPED);

        // Clear broadcast
        Intent intent = new Intent("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED");
        // Removes the cue point broadcasts so that a receiver registering later does not see a cue
        // point from playback that has ended.
        removeStickyBroadcast(intent);
        removeStickyBroadcast(CUE_POINT_UPDATED_INTENT);

        // Dispose the parsers
        if (mMediaEnhancer != null) {
            mMediaEnhancer.release();
            mMediaEnhancer = null;
        }

        if (mMediaImageEnhancer != null) {
            mMediaImageEnhancer.release();
            mMediaImageEnhancer = null;
        }

        if (mVastParser != null) {
            mVastParser.release();
            mVastParser = null;
        }

        // Release other resources
        mNotificationManager.cancelAll();
        mAudioManager = null;

        super.onDestroy();
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service only supports being started with action intents, not
        // binding.
        return null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // Dispatches on the action string set by the static intent helpers below. An unknown
        // action is reported through Assert.fail.
        if (action.equals("com.brivalor.stationplayer.action.PLAY")) {
            startPlayback(intent);
        } else if (action.equals("com.brivalor.stationplayer.action.STOP")) {
            stopPlayback();
        } else if (action.equals("com.brivalor.stationplayer.action.TOGGLE_PLAY_STOP")) {
            togglePlayback(intent);
        } else if (action.equals("com.brivalor.stationplayer.action.REGISTER_MEDIA_BUTTONS")) {
            registerMediaButtons();
        } else {
            Assert.fail("TritonPlayerService", "Unknown action: " + action);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }






    // OnMediaPlayerStateChangedListener implementation
    //
    @Override
    public void onMediaPlayerStateChanged(MediaPlayer player, MediaPlayer.State state) {
        // Ignores callbacks from a player that has already been replaced or released, and ignores
        // the RELEASED state itself, which releasePlayer triggers.
        if (mPlayer == player && state != MediaPlayer.State.RELEASED) {

            // On error, keep the error code and stop playback
            if (state == MediaPlayer.State.ERROR) {
                // The error code is stored before setState, because createExtras puts it into the
                // broadcast only while the state is ERROR. When stopPlayback then leads to
                // onDestroy, a STOPPED broadcast replaces this one.
                mErrorCode = player.getErrorCode();
                setState(state);
                stopPlayback();
            }
            // Notify state change
            else {
                setState(state);
            }
        }
    }



    /**
     * Starts playback unless the requested station is already connecting or playing. For example,
     * pressing PLAY twice on the same station leaves the running stream untouched, while a
     * different station releases the old player and starts a new one.
     */
    private void startPlayback(Intent intent) {
        // Get the station
        Bundle station = intent.getBundleExtra("com.brivalor.extra.station");

        // If none is given, try to use the last station.
        if (station == null) {
            // A PLAY intent without a station, such as one from a media button, falls back to the
            // station stored in the last sticky STATE_CHANGED broadcast.
            Intent lastIntent = registerReceiver(null, PLAYER_RECEIVER_FILTER);
            if (lastIntent != null) {
                station = lastIntent.getBundleExtra("com.brivalor.extra.station");
            }
        }

        if (!isPlaying(station)) {
            // Release the current player
            releasePlayer();
            // mPlayer was just released, so the volume change that onAudioFocusGained makes here
            // has no player to act on. Only the media-button registration takes effect.
            requestAudioFocus();

            // Update station
            if (!StationBundle.equals(mStation, station)) {
                // updateStation writes stream parameters into the bundle itself. It runs only when
                // the station changes, so the same station bundle is not rewritten on every play.
                mStation = station;
                updateStation(mStation);
            }

            // A station without a Callsign cannot be played, so the service stops itself instead
            // of starting a player.
            if (station != null && station.getString("Callsign") != null) {
                // Initialize TritonPlayer and start playback
                mPlayer = new TritonPlayer(this, mStation);
                mPlayer.setOnCuePointReceivedListener(this);
                mPlayer.setOnMediaPlayerStateChangedListener(this);
                mPlayer.play();

                // Called after play() so the notification and foreground status appear as soon as
                // connection starts.
                setUpAsForeground();
            }
            else {
                stopPlayback();
            }
        }
    }




    /**
     * Adds the player options to the station bundle before TritonPlayer is built from it. These
     * are the banner sizes, the ad segment id as "csegid" when the station has an "AdSegmentId",
     * and location tracking turned on.
     */
    private void updateStation(Bundle station) {
        // Set banner sizes
        Bundle streamParamsExtra = new Bundle();
        streamParamsExtra.putString("banners", "300x50,320x50");

        // Set audio segment ID
        String segid = station.getString("AdSegmentId");
        if (segid != null) {
            streamParamsExtra.putString("csegid", segid);
        }

        station.putBundle("StreamParamsExtra", streamParamsExtra);
        station.putBoolean("EnableLocationTracking", true);
    }





    /**
     * Only requests the stop. Clearing mForeground first prevents updateNotification and
     * onBitmapDownloaded from reposting the notification after it has been removed.
     */
    private void stopPlayback() {
        mForeground = false;
        stopForeground(true);
        stopSelf();
        // The player will be released from the onDestroy()
    }



    private void togglePlayback(Intent intent) {
        // Only STOPPED counts as stopped. Any other state, including CONNECTING and ERROR, leads
        // to stopPlayback.
        if (mState == MediaPlayer.State.STOPPED) {
            startPlayback(intent);
        }
        else {
            stopPlayback();
        }
    }




    /**
     * Releasing the player triggers a RELEASED state callback, which onMediaPlayerStateChanged
     * ignores. mPlayer is set to null so later callbacks from this instance fail the identity
     * check.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }





    /**
     * Called when the player state change.
     * @param state State of the player.
     */
    private void setState(MediaPlayer.State state) {
        // Every state change goes through here, so the sticky STATE_CHANGED broadcast always
        // carries the latest state.
        mState = state;

        // Passing a null cue point with the current player clears any cue point and notifies
        // receivers. The identity check in onCuePointReceived passes even when mPlayer is already
        // null.
        if (mState == MediaPlayer.State.ERROR || mState == MediaPlayer.State.STOPPED) {
            // Clear the current cue point
            onCuePointReceived(mPlayer, null);
        }

        sendStickyBroadcast("com.brivalor.stationplayer.action.STATE_CHANGED");
    }



    /**
     * Help to know if a station is playing.
     * @param station Station to check.
     * @return True if it's playing. False otherwise.
     */
    private boolean isPlaying(Bundle station) {
        // A player in any other state, such as STOPPED or ERROR, counts as not playing, so a new
        // PLAY restarts it.
        boolean result = false;

        if (mPlayer != null) {
            MediaPlayer.State playerState = mPlayer.getState();

            if (playerState == MediaPlayer.State.CONNECTING ||
                    playerState == MediaPlayer.State.PLAYING) {
                result = StationBundle.equals(mStation, station);
            }
        }
        return result;
    }





    // OnCuePointReceivedListener implementation
    //
    @Override
    public void onCuePointReceived(MediaPlayer player, Bundle rawCuePoint) {
        // The second condition skips the work when both the previous and the new cue point are
        // null, because there is nothing to clear.
        if (mPlayer == player && (mRawCuePoint != null || rawCuePoint != null)) {

            // Cancel all parsers else they will process the upcoming cue point
            mMediaEnhancer.cancel();
            mMediaImageEnhancer.cancel();
            mVastParser.cancel();

            // Decode the cue point
            mRawCuePoint = rawCuePoint;
            // A null cue point gives a null type and a null decoded bundle, so the notification
            // falls back to the station text.
            mCuePointType = getCuePointType(mRawCuePoint);
            mDecodedCuePoint = decodeCuePoint(mCuePointType, mRawCuePoint);
            updateNotification();
            sendStickyBroadcast("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED");

            if ("track".equals(mCuePointType)) {
                // The now-playing enhancer runs only when the cue point carries a static URL or
                // the station is flagged with "HasNpe". Otherwise the decoded track is final.
                if (mDecodedCuePoint.containsKey("NpeStaticUri") ||
                        (mStation != null && mStation.getBoolean("HasNpe"))) {

                    mMediaEnhancer.setDataBundle(mDecodedCuePoint);
                    mMediaEnhancer.parseAsync();
                }
            }
            else if ("ad".equals(mCuePointType)) {
                // Inline VAST XML takes precedence. The VAST URI is fetched only when no XML came
                // with the cue point.
                String vastXml = mDecodedCuePoint.getString("VastXml");
                if (!StringUtil.isNullOrEmpty(vastXml)) {
                    mVastParser.setStringToParse(vastXml);
                    mVastParser.parseAsync();
                }
                else {
                    Uri vastUri = (Uri)mDecodedCuePoint.getParcelable("VastUri");
                    if (vastUri != null) {
                        mVastParser.setUri(vastUri);
                        mVastParser.parseAsync();
                    }
                }
            }
        }
    }



    /**
     * Overloads the platform method: it builds the intent from the action and the current extras,
     * so every broadcast reflects the current fields.
     */
    private void sendStickyBroadcast(String action) {
        if (action.equals("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED")) {
            // A new cue point invalidates the sticky update for the previous one. Receivers
            // registering later would otherwise get an enhanced bundle that no longer matches.
            removeStickyBroadcast(CUE_POINT_UPDATED_INTENT);
        }

        Intent intent = new Intent(action);
        intent.putExtras(createExtras());
        sendStickyBroadcast(intent);
    }



    private Bundle createExtras() {
        final Bundle extras = new Bundle();
        // State and station are always included. The other extras depend on the state: ERROR adds
        // the error code, and CONNECTING or PLAYING adds the cue point data.
        extras.putSerializable("com.brivalor.extra.state", mState);
        extras.putBundle("com.brivalor.extra.station", mStation);

        if (mState == MediaPlayer.State.ERROR) {
            extras.putSerializable("com.brivalor.extra.error", mErrorCode);
        }
        else if (mState == MediaPlayer.State.CONNECTING || mState == MediaPlayer.State.PLAYING) {
            // These may be null when no cue point has arrived yet.
            extras.putBundle("com.brivalor.extra.rawcuepoint", mRawCuePoint);
            extras.putBundle("com.brivalor.extra.decodedcuepoint", mDecodedCuePoint);
            extras.putString("com.brivalor.extra.cuepointtype", mCuePointType);
        }

        return extras;
    }





    // Notifications
    //
    private void initNotification() {
        // The "PendingIntent" allow to call our Main activity from the notification area
        final PendingIntent pi = PendingIntent.getActivity(
                                            getApplicationContext(),
                                            0,
                                            createMainActivityIntent(),
                                            PendingIntent.FLAG_UPDATE_CURRENT );

        // Create the "NotificationBuilder" object
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is reused for the whole service life. Each update changes its fields and
        // rebuilds the notification.
        mNotificationBuilder = new NotificationCompat.Builder(this);

        // Open the main activity when the notification is clicked
        mNotificationBuilder.setContentIntent(pi);
    }






    /**
     * Makes the service foreground with notification id 1. updateNotification and
     * onBitmapDownloaded use the same id, so their notify calls replace this notification instead
     * of adding another.
     */
    private void setUpAsForeground() {
        // Set the default large icon
        final Bitmap appIcon = ((BitmapDrawable) ApplicationUtil.getIcon(this)).getBitmap();
        // The app icon is shown until the artwork download started by updateNotification
        // completes.
        mNotificationBuilder.setLargeIcon(appIcon);
        mNotificationBuilder.setTicker( getResources().getString(R.string.tritonApp_notification_connection_to_station) );
        updateNotification();

        // Declare the notification as "Sticky" to prevent the user from destroying the notification
        mForeground = true;
        // On the first play mForeground is still false during the updateNotification call above,
        // so startForeground is what first posts the notification.
        startForeground(1, mNotificationBuilder.build());
    }






    /**
     * Update the notification according to the TritonPlayer state.
     */
    private void updateNotification() {
        // Picks the text in priority order: the title and main artist of a track cue point, then
        // the station name and description, then the app name with empty text. An ad cue point
        // therefore shows station text.
        if (mNotificationBuilder != null && mNotificationManager != null) {

            // Play icon + Stream title
            if (mDecodedCuePoint != null && "track".equals(mCuePointType)) {
                mNotificationBuilder.setContentTitle(mDecodedCuePoint.getString("Title"));
                mNotificationBuilder.setContentText(MediaBundle.getMainArtistName(mDecodedCuePoint));
            }
            else if (mStation != null) {
                mNotificationBuilder.setContentTitle(mStation.getString("Name"));
                mNotificationBuilder.setContentText(mStation.getString("Description"));
            }
            else {
                String appName = ApplicationUtil.getName(this);
                mNotificationBuilder.setContentTitle(appName);
                mNotificationBuilder.setContentText("");
            }

            mNotificationBuilder.setSmallIcon(R.drawable.tritonapp_ic_status_playing);

            // Set the sleep timer icon
            if (SleepService.isSleepEnabled(mSleepExtras)) {
                // This overrides the playing icon set just above when the sleep extras report the
                // timer as enabled.
                mNotificationBuilder.setSmallIcon(R.drawable.tritonapp_ic_status_sleep);
            }

            // Update the artwork
            updateNotificationLargeIconUri();

            // Forground service mode
            if (mForeground) {
                // notify is skipped when not in foreground, so a stopping service does not bring
                // back a notification that stopForeground removed.
                mNotificationManager.notify(1, mNotificationBuilder.build());
            }
        }
    }




    /**
     * Uses track artwork first and station artwork second. If neither has a usable variant URI, it
     * sets the app icon directly. When a download starts, the builder keeps its current icon until
     * onBitmapDownloaded delivers the bitmap.
     */
    private void updateNotificationLargeIconUri() {
        // Get the image from the track cue point. If not available, use the station image.
        if (mDecodedCuePoint != null && "track".equals(mCuePointType)) {
            Bundle imageBundle = mDecodedCuePoint.getBundle("Image");

            if (setLargeIcon(imageBundle)) {
                return;
            }
        }

        if (mStation != null) {
            Bundle imageBundle = mStation.getBundle("Image");

            if (setLargeIcon(imageBundle)) {
                return;
            }
        }

        // Use the default large icon
        final Bitmap appIcon = ((BitmapDrawable) ApplicationUtil.getIcon(this)).getBitmap();
        mNotificationBuilder.setLargeIcon(appIcon);
    }




    /**
     * Returns true only when a download was started. With the default size of 96, the ImageBundle
     * helper is asked for a variant matching a width of 96, and that URI is then downloaded as a
     * 96 by 96 bitmap.
     */
    private boolean setLargeIcon(Bundle imageBundle) {
        //Get the image variant that match the notification large icon width
        Bundle imageVariant = ImageBundle.getImageVariantFromWidth(imageBundle, mLargeIconSize);

        if (imageVariant != null) {
            Uri imageUri = (Uri)imageVariant.getParcelable("Uri");

            if (imageUri != null) {
                // Download the artwork
                mBitmapDownloader.downloadBitmap(imageUri, mLargeIconSize, mLargeIconSize);
                return true;
            }
        }

        return false;
    }






    /**
     * Create the Intent for the "Main" activity (The one declared as LAUNCHER).
     * @return The intent.
     */
    private Intent createMainActivityIntent() {
        // initNotification uses this intent so tapping the notification opens the app's launcher
        // activity.
        final Context context = getApplicationContext();
        final ActivityInfo mainActInfo = getLauncherActivityInfo(context);

        Intent resultIntent = new Intent(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setClassName(context, mainActInfo.name);
        return resultIntent;
    }





    /**
     * Return the ActivityInfo structure for the main activity (The one declared as LAUNCHER).
     * @param context Context.
     * @return ActivityInfo.
     */
    public static ActivityInfo getLauncherActivityInfo(Context context) {

        // The application package name
        final String pkgName = context.getPackageName();

        // The intent used to query the installed activities
        final Intent queryIntent = new Intent(Intent.ACTION_MAIN);
        queryIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The query returns launcher activities of every installed package, so the loop keeps the
        // first one whose package is this app.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(queryIntent, 0);

        ActivityInfo activityInfo;
        for (ResolveInfo resolveInfo : resolveInfoList) {
            activityInfo = resolveInfo.activityInfo;

            if (activityInfo.packageName.equals(pkgName)) {
                return activityInfo;
            }
        }

        // This should not happens. It means the package does not have LAUNCHER activity.
        Assert.fail();
        // Reached only when Assert.fail returns. The caller then dereferences the null result.
        return null;
    }









    // OnBitmapDownloadedListener implementation
    //
    @Override
    public void onBitmapDownloaded(Bitmap bmp) {
        // Sets the downloaded artwork and reposts it only while in foreground, for the same reason
        // as in updateNotification.
        if (mNotificationBuilder != null && mNotificationBuilder != null) {
            mNotificationBuilder.setLargeIcon(bmp);

            if (mForeground) {
                mNotificationManager.notify(1, mNotificationBuilder.build());
            }
        }
    }






    // Artwork downloader
    //
    private void registerDownloadReceiver() {
        // This service acts as both the context and the download listener.
        mBitmapDownloader = new BitmapDownloader(this, this);
    }



    private void unregisterDownloadReceiver() {
        mBitmapDownloader.release();
    }








    // Audio focus gain and loss
    //
    private void requestAudioFocus() {
        // Requests permanent focus for the music stream. The result is not checked beyond the
        // granted case, so a refusal leaves playback running without focus.
        final int status = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // If audio focus gain
        if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // A grant at request time does not trigger onAudioFocusChange, so the same gain
            // handling is run here directly.
            onAudioFocusGained();
        }
    }



    private void giveUpAudioFocus() {
        mAudioManager.abandonAudioFocus(this);
    }






    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {

            // An interruption of unknown duration that lower audio volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers the volume to 10 percent instead of stopping, and AUDIOFOCUS_GAIN
                // restores it to full.
                setVolume(0.1f);
                break;

            // An interruption of unknown duration that must pause audio.
            // The stream is muted.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                setVolume(0.f);
                break;

            // An interruption that is permanent. The stream is stopped.
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss stops the whole service. The next PLAY therefore starts a new
                // player and requests focus again.
                stopPlayback();
                break;

            // Audio focus gained. Back to the normal volume.
            case AudioManager.AUDIOFOCUS_GAIN:
                onAudioFocusGained();
                break;
        }
    }






    private void onAudioFocusGained() {
        // Re-registering the media buttons on every gain takes them back from any app that held
        // them during the interruption.
        registerMediaButtons();
        setVolume(1.f);
    }



    private void setVolume(float volume) {
        // Does nothing when there is no player, for example between releasePlayer and the creation
        // of the next TritonPlayer.
        if (mPlayer != null) {
            mPlayer.setVolume(volume);
        }
    }




    /** Register to system to receive Media Buttons events */
    private void registerMediaButtons() {
        mAudioManager.registerMediaButtonEventReceiver(mMediaButtonsReceiver);
    }








    // Cue point decoding for the rich tags
    //
    private String getCuePointType(Bundle extrasCuePoint) {
        if (extrasCuePoint == null) {
            return null;
        }
        else {
            // The "cue_type" value selects the decoder: "track" and "ad" are decoded, and any
            // other value yields a null decoded cue point.
            return extrasCuePoint.getString("cue_type");
        }
    }




    /**
     * Converts the raw player extras into normalized bundles. For a track with cue_title "Song",
     * track_artist_name "Band" and track_album_year "1999", the result holds Title "Song",
     * MainArtist with Name "Band", and Album with Year 1999. It is then passed through
     * MediaBundle.normalize.
     */
    private Bundle decodeCuePoint(String cuePointType, Bundle extrasCuePoint) {
        Bundle result = null;

        // Process a track
        if ("track".equals(cuePointType)) {
            result = new Bundle();

            int duration = extrasCuePoint.getInt("cue_time_duration");
            // A duration or start time of 0 is treated as absent, since getInt and getLong return
            // 0 for missing keys.
            if (duration != 0) result.putInt("Duration", duration);

            long startTime = extrasCuePoint.getLong("cue_time_start");
            if (startTime != 0) result.putLong("Timestamp", startTime);

            String title = extrasCuePoint.getString("cue_title");
            if (!StringUtil.isNullOrEmpty(title)) {
                result.putString("Title", title);
            }

            String npeStaticUrl = extrasCuePoint.getString("track_nowplaying_url");
            if (npeStaticUrl != null) {
                // Stored as a Uri. onCuePointReceived checks for this key to decide whether to run
                // the MediaEnhancer.
                result.putParcelable("NpeStaticUri", Uri.parse(npeStaticUrl));
            }

            // ---- Artist ----
            String artistName = extrasCuePoint.getString("track_artist_name");

            if (!StringUtil.isNullOrEmpty(artistName)) {
                Bundle mainArtistBundle = new Bundle();
                mainArtistBundle.putString("Name", artistName);

                // Finalize ArtistBundle
                ArtistBundle.normalize(mainArtistBundle);

                result.putBundle("MainArtist", mainArtistBundle);
            }

            // ---- Album ----
            Bundle albumBundle = new Bundle();

            String genreName = extrasCuePoint.getString("track_genre");
            if (genreName != null && !genreName.isEmpty()) {
                ArrayList<String> genreList = new ArrayList<String>();
                genreList.add(genreName);
                albumBundle.putStringArrayList("Genres", genreList);
            }

            String albumName = extrasCuePoint.getString("track_album_name");
            if (!StringUtil.isNullOrEmpty(albumName)) {
                albumBundle.putString("Title", albumName);
            }

            String publisher = extrasCuePoint.getString("track_album_publisher");
            if (!StringUtil.isNullOrEmpty(publisher)) {
                albumBundle.putString("Publisher", publisher);
            }

            String yearString = extrasCuePoint.getString("track_album_year");
            if (!StringUtil.isNullOrEmpty(yearString)) {
                try {
                    // A non-numeric year such as "n/a" throws. This is reported through
                    // Assert.fail, and if that returns, no Year is stored.
                    int year = Integer.parseInt(yearString);
                    albumBundle.putInt("Year", year);
                } catch (NumberFormatException ex) {
                    Assert.fail("TritonPlayerService", ex);
                }
            }

            // Album image variant
            String imageUrl = extrasCuePoint.getString("track_cover_url");
            // A single cover URL becomes a one-variant image bundle, so setLargeIcon can pick it
            // by width later.
            if (imageUrl != null) {
                Bundle imageVariant = new Bundle();
                imageVariant.putParcelable("Uri", Uri.parse(imageUrl));

                // Finalize ImageVariantBundle
                ImageVariantBundle.normalize(imageVariant);

                // Create the variant bundle and add the variant
                Bundle imageBundle = new Bundle();
                ImageBundle.addImageVariant(imageBundle, imageVariant);

                // Finalize ImageBundle
                ImageBundle.normalize(imageBundle);

                // Add the image to the album
                albumBundle.putBundle("Image", imageBundle);
            }

            // Finalize AlbumBundle
            AlbumBundle.normalize(albumBundle);

            result.putBundle("Album", albumBundle);

            // Finalize TrackBundle
            MediaBundle.normalize(result);
        }

        // Process an ad
        else if ("ad".equals(cuePointType)) {
            result = new Bundle();

            // Ads share the duration, start time and title decoding with tracks. They also add the
            // ad id and the VAST XML or VAST URL that onCuePointReceived hands to the VastParser.
            int duration = extrasCuePoint.getInt("cue_time_duration");
            if (duration != 0) result.putInt("Duration", duration);

            long startTime = extrasCuePoint.getLong("cue_time_start");
            if (startTime != 0) result.putLong("Timestamp", startTime);

            String title = extrasCuePoint.getString("cue_title");
            if (!StringUtil.isNullOrEmpty(title)) {
                result.putString("Title", title);
            }

            String adId = extrasCuePoint.getString("ad_id");
            if (!StringUtil.isNullOrEmpty(adId)) {
                result.putString("Id", adId);
            }

            String vastXml = extrasCuePoint.getString("ad_vast");
            if (!StringUtil.isNullOrEmpty(vastXml)) {
                result.putString("VastXml", vastXml);
            }

            String vastUrl = extrasCuePoint.getString("ad_vast_url");
            if (vastUrl != null) {
                result.putParcelable("VastUri", Uri.parse(vastUrl));
            }

            // Finalize AdBundle
            AdBundle.normalize(result);
        }

        return result;
    }







    // Sleep timer
    //
    private void registerSleepReceiver() {
        // Ask for a quick sync in the background
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper();
        // SleepService.sync returns the current sleep timer state once, so the notification icon
        // is correct even if the timer was set before this service started.
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData) {
                // Clears the listener after the first result so the wrapper no longer refers back
                // to this service.
                resultReceiverWrapper.setListener(null);
                mSleepExtras = resultData;
                updateNotification();
            }
        });

        SleepService.sync(this, resultReceiver);

        // Register a receiver to receiver enabling/pausing action
        mSleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast extras replace the synced ones, and updateNotification switches
                // the small icon accordingly.
                mSleepExtras = intent.getExtras();
                updateNotification();

                // If the sleep timer expire and stop the player
                if (intent.getAction().equals("com.brivalor.action.SLEEP_EXECUTED")) {
                    // Stops through a STOP intent instead of calling stopPlayback directly, so the
                    // stop goes through onStartCommand like any other command.
                    TritonPlayerService.intentStop(context);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.action.SLEEP_ENABLED");
        intentFilter.addAction("com.brivalor.action.SLEEP_DISABLED");
        intentFilter.addAction("com.brivalor.action.SLEEP_EXECUTED");
        // Registered with LocalBroadcastManager, so only broadcasts sent within this app are
        // received. onDestroy unregisters it through unregisterSleepReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSleepReceiver, intentFilter);
    }




    private void unregisterSleepReceiver() {
        if (mSleepReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSleepReceiver);
            mSleepReceiver = null;
        }
    }









    // MediaEnhancer parser result
    //
    Parser.ParserListener mMediaEnhancerListener = new Parser.ParserListener() {

        @Override
        public void onParseSuccess(Parser parser) {
            // The enhancer has filled in the decoded cue point, so the notification text is
            // refreshed and receivers get the updated bundle as a sticky CUE_POINT_UPDATED.
            updateNotification();
            sendStickyBroadcast("com.brivalor.stationplayer.action.CUE_POINT_UPDATED");

            // Enhance the artwork
            if (mDecodedCuePoint != null) {
                // Artwork is enhanced only after the media enhancement succeeds, using the
                // top-level "Image" bundle of the decoded cue point.
                Bundle imageBundle = mDecodedCuePoint.getBundle("Image");

                if (imageBundle != null) {
                    mMediaImageEnhancer.setImageBundle(imageBundle);
                    mMediaImageEnhancer.parseAsync();
                }
            }
        }


        // Failures and cancellations are ignored, so the cue point keeps its decoded values.
        @Override
        public void onParseFailed(Parser parser, Parser.Result result) {

        }


        @Override
        public void onParseCancelled(Parser parser) {

        }
    };





    // MediaImageEnhancer parser result
    //
    Parser.ParserListener mMediaImageEnhancerListener = new Parser.ParserListener() {

        @Override
        public void onParseSuccess(Parser parser) {
            // Only the notification is refreshed here. No CUE_POINT_UPDATED broadcast is sent for
            // image enhancement.
            updateNotification();
        }


        @Override
        public void onParseFailed(Parser parser, Parser.Result result) {

        }


        @Override
        public void onParseCancelled(Parser parser) {

        }
    };






    // VastParser parser result
    //
    Parser.ParserListener mVastParserListener = new Parser.ParserListener() {

        @Override
        public void onParseSuccess(Parser parser) {
            // Build the cue point
            mDecodedCuePoint = ((VastParser)parser).getAd();

            // Broadcast the update
            sendStickyBroadcast("com.brivalor.stationplayer.action.CUE_POINT_UPDATED");
            updateNotification();
        }


        @Override
        public void onParseFailed(Parser parser, Parser.Result result) {

        }


        @Override
        public void onParseCancelled(Parser parser) {

        }
    };






    // Intent helpers
    //
    public static void intentPlay(Context context, Bundle station) {
        // A null context is ignored. The application context is used so the intent does not keep
        // an activity alive.
        if (context != null) {
            Intent intent = new Intent(context.getApplicationContext(), TritonPlayerService.class);
            intent.setAction("com.brivalor.stationplayer.action.PLAY");
            // A null station is allowed. startPlayback then falls back to the last station from
            // the sticky broadcast.
            intent.putExtra("com.brivalor.extra.station", station);
            context.startService(intent);
        }
    }



    public static void intentStop(Context context) {
        if (context != null) {
            Intent intent = new Intent(context.getApplicationContext(), TritonPlayerService.class);
            intent.setAction("com.brivalor.stationplayer.action.STOP");
            context.startService(intent);
        }
    }



    /**
     * Start or stop the playback according to the player state.
     * Used to receive Media Buttons events.
     */
    public static void intentTogglePlayback(Context context, Bundle station) {
        // The station is used only if the service decides to play, that is when its state is
        // STOPPED.
        if (context != null) {
            // Ask for a play or stop using the service
            Intent intent = new Intent(context.getApplicationContext(), TritonPlayerService.class);
            intent.setAction("com.brivalor.stationplayer.action.TOGGLE_PLAY_STOP");
            intent.putExtra("com.brivalor.extra.station", station);
            context.startService(intent);
        }
    }



    /**
     * Used so the media-button registration can be renewed without starting playback.
     */
    public static void startServiceRegisterMediaButtons(Context context) {
        if (context != null) {
            Intent intent = new Intent(context.getApplicationContext(), TritonPlayerService.class);
            intent.setAction("com.brivalor.stationplayer.action.REGISTER_MEDIA_BUTTONS");
            context.startService(intent);
        }
    }








    /**
     * Receive Media Buttons events that is not received by the activity (a headset button).
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // If event of the right type
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                // Only key releases are handled below, so each press acts once and not twice.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Process only on release
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Log.i("TritonPlayerService", "Media Button: PLAY-PAUSE");
                            // Media buttons pass no station, so playback resumes with the last
                            // broadcast station.
                            TritonPlayerService.intentTogglePlayback(context, null);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.i("TritonPlayerService", "Media Button: PLAY");
                            TritonPlayerService.intentPlay(context, null);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        // Pause is treated like stop, because the service has no paused state.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            Log.i("TritonPlayerService", "Media Button: PAUSE or STOP");
                            TritonPlayerService.intentStop(context);
                            break;
                    }
                }
            }
        }

    }


}
