/*
 * Adds Triton's stream lookup and metadata polling to the base player. onPlay runs the
 * provisioning request on a private single-thread executor and posts the resulting stream address,
 * or an error, back to the main thread under the same session. onPlaying schedules repeated polls
 * on that executor, and onStopped cancels them; on release it also shuts the executor down. Both
 * requests share read, which streams an HTTP response through a pull parser and hands each start
 * tag to a callback.
 */
package com.brivalor.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;

import com.brivalor.app.AppConfigBundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays a Triton station: the station's "Callsign" (a mount) is looked up at the provisioning
 * service, and while the stream plays, the mount's new track and ad events are read from the
 * now-playing service and reported once each as raw cue points.
 */
public class TritonPlayer extends MediaPlayer {
    private static final String NOW_PLAYING_URL = "http://playerservices.streamtheworld.com/public/nowplaying";
    /**
     * Sent as numberToFetch: the number of recent events asked for in each poll.
     */
    private static final int NOW_PLAYING_COUNT = 5;
    /**
     * The delay between the end of one poll and the start of the next, as used with
     * scheduleWithFixedDelay.
     */
    private static final int NOW_PLAYING_PERIOD_SEC = 15;
    /**
     * Used as both the connect timeout and the read timeout of every request.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Bundle mStation;
    /**
     * One thread serves provisioning and polls, so they never run at the same time; it is shut
     * down only on release.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mNowPlayingTask;

    public TritonPlayer(Context context, Bundle station) {
        super(context);
        mStation = station;
    }


    @Override
    protected void onPlay(final int session) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Error error = null;
                Uri streamUri = null;

                try {
                    // A timeout from read's connection arrives as SocketTimeoutException, which is
                    // an IOException, so it has to be caught before the broader clause.
                    streamUri = provision();
                } catch (SocketTimeoutException e) {
                    error = Error.CONNECTION_TIMOUT;
                } catch (ProvisioningException e) {
                    error = e.mError;
                } catch (IOException | XmlPullParserException e) {
                    error = Error.CONNECTION_FAILED;
                }

                final Error finalError = error;
                final Uri finalStreamUri = streamUri;
                // If the player was stopped while provisioning ran, the session has changed, and
                // neither the error nor the stream is applied.
                runOnMainThread(session, new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            setError(finalError);
                        } else {
                            playUri(finalStreamUri);
                        }
                    }
                });
            }
        });
    }


    @Override
    protected void onPlaying(int session) {
        // One NowPlayingTask object serves every poll of this session, so its last timestamp
        // carries over from one poll to the next; the first poll starts at once.
        mNowPlayingTask = mExecutor.scheduleWithFixedDelay(new NowPlayingTask(session), 0, NOW_PLAYING_PERIOD_SEC, TimeUnit.SECONDS);
    }


    @Override
    protected void onStopped(boolean released) {
        if (mNowPlayingTask != null) {
            // cancel(true) interrupts a poll in progress; any result it still posts carries the
            // old session and is dropped.
            mNowPlayingTask.cancel(true);
            mNowPlayingTask = null;
        }
        if (released) {
            // After shutdownNow the executor takes no new work, so this player cannot provision
            // again; release is final.
            mExecutor.shutdownNow();
        }
    }


    /**
     * Asks the provisioning service of the app config ("ProvisioningUri", else the default one)
     * for the stream of the station's mount.
     */
    private Uri provision() throws IOException, XmlPullParserException, ProvisioningException {
        Uri provisioningUri = mStation.getParcelable("ProvisioningUri");
        Uri.Builder builder = (provisioningUri != null ? provisioningUri : AppConfigBundle.DEFAULT_PROVISIONING_URI).buildUpon()
                .appendQueryParameter("version", "1.9")
                .appendQueryParameter("mount", mStation.getString("Callsign"));
        if (mStation.getBoolean("EnableLocationTracking")) {
            TrackingUtil.appendLocationParams(mContext, builder);
        }

        Bundle params = mStation.getBundle("StreamParamsExtra");
        if (params != null) {
            for (String key : params.keySet()) {
                // Each extra value is turned into text with String.valueOf, so non-string values
                // are sent in their string form.
                builder.appendQueryParameter(key, String.valueOf(params.get(key)));
            }
        }

        // The first value of each element is kept, so the first server and port are used.
        final HashMap<String, String> values = new HashMap<>();
        read(builder.build(), new ElementHandler() {
            @Override
            public void onStartTag(XmlPullParser parser) throws XmlPullParserException, IOException {
                String name = parser.getName();
                if (name.matches("status-code|ip|port|mount") && !values.containsKey(name)) {
                    // nextText moves the parser to the element's END_TAG, and read's loop
                    // continues from there.
                    values.put(name, parser.nextText().trim());
                }
            }
        });

        String status = values.get("status-code");
        // 404 means an unknown mount and 453 a geographic block; any other status, or a missing
        // server or port, is a general failure.
        if ("404".equals(status)) {
            throw new ProvisioningException(Error.INVALID_URI);
        } else if ("453".equals(status)) {
            throw new ProvisioningException(Error.GEOBLOCKED);
        } else if (!"200".equals(status) || values.get("ip") == null || values.get("port") == null) {
            throw new ProvisioningException(Error.CONNECTION_FAILED);
        }

        return Uri.parse("http://" + values.get("ip") + ":" + values.get("port") + "/" + values.get("mount"));
    }


    /**
     * GETs an XML document and hands each start tag to the handler.
     */
    private static void read(Uri uri, ElementHandler handler) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(connection.getInputStream(), null);

            // The loop starts on START_DOCUMENT and ends at END_DOCUMENT; handlers may advance the
            // parser themselves.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    handler.onStartTag(parser);
                }
            }
        } finally {
            connection.disconnect();
        }
    }


    private interface ElementHandler {
        void onStartTag(XmlPullParser parser) throws XmlPullParserException, IOException;
    }


    private static class ProvisioningException extends Exception {
        final Error mError;

        ProvisioningException(Error error) {
            mError = error;
        }
    }


    /**
     * One poll of the now-playing service. Events come newest first; those newer than the last
     * reported one are reported oldest first (on the first poll, only the newest).
     */
    private class NowPlayingTask implements Runnable {
        private final int mSession;
        /**
         * Holds -1 until the first successful poll, then the newest timestamp reported, across
         * polls.
         */
        private long mLastTimestamp = -1;

        NowPlayingTask(int session) {
            mSession = session;
        }


        @Override
        public void run() {
            Uri uri = Uri.parse(NOW_PLAYING_URL).buildUpon()
                    .appendQueryParameter("mountName", mStation.getString("Callsign"))
                    .appendQueryParameter("numberToFetch", String.valueOf(NOW_PLAYING_COUNT))
                    .build();

            final ArrayList<Bundle> cuePoints = new ArrayList<>();
            // A snapshot for this poll: comparisons use it, so raising mLastTimestamp while
            // reading does not hide older new events in the same response.
            final long lastTimestamp = mLastTimestamp;

            try {
                read(uri, new ElementHandler() {
                    private Bundle mCuePoint;

                    @Override
                    public void onStartTag(XmlPullParser parser) throws XmlPullParserException, IOException {
                        if (parser.getName().equals("nowplaying-info")) {
                            // A missing or non-numeric timestamp throws NumberFormatException,
                            // which the RuntimeException clause below catches.
                            long timestamp = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
                            // Reset for every event, so the properties of a skipped event are
                            // ignored.
                            mCuePoint = null;
                            // Example: on the first poll, with events 30, 20 and 10, only 30 is
                            // kept. On the next poll, with events 50, 40 and 30, 50 and 40 are
                            // kept as [40, 50], 30 is not newer, and mLastTimestamp becomes 50.
                            if (timestamp > lastTimestamp && (lastTimestamp >= 0 || cuePoints.isEmpty())) {
                                mLastTimestamp = Math.max(mLastTimestamp, timestamp);
                                mCuePoint = new Bundle();
                                mCuePoint.putString("cue_type", parser.getAttributeValue(null, "type"));
                                // Inserting at the front turns the newest-first response into
                                // oldest-first order.
                                cuePoints.add(0, mCuePoint);
                            }
                        } else if (mCuePoint != null && parser.getName().equals("property")) {
                            String key = parser.getAttributeValue(null, "name");
                            String value = parser.nextText();
                            if ("cue_time_duration".equals(key)) {
                                mCuePoint.putInt(key, Integer.parseInt(value));
                            } else if ("cue_time_start".equals(key)) {
                                mCuePoint.putLong(key, Long.parseLong(value));
                            } else {
                                mCuePoint.putString(key, value);
                            }
                        }
                    }
                });
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // Tried again at the next poll
                mLastTimestamp = lastTimestamp;
                // mLastTimestamp was just restored, so events taken during the failed read are
                // read again next time, and nothing from this poll is reported.
                return;
            }

            // Delivered only if the session that started polling is still current.
            runOnMainThread(mSession, new Runnable() {
                @Override
                public void run() {
                    for (Bundle cuePoint : cuePoints) {
                        notifyCuePointReceived(cuePoint);
                    }
                }
            });
        }
    }
}
