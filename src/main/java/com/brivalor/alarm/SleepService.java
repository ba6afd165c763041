package com.brivalor.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;

/**
 * The app manages sleep with this service.<br/>
 * <br/>
 * SleepService is an IntentService, so its processing is done in a separate
 * thread and it won't lock up the application.
 */
public class SleepService extends IntentService {
    private static final String TAG = SleepService.class.getName();

    /**
     * Wake time on the SystemClock.elapsedRealtime() clock at which the sleep alarm fires; 0 means
     * sleep is disabled.
     */
    private long mElapsedRealtime;
    /**
     * Delay reused by enableSleep(Context) when no new delay is given; kept across service
     * instances through SharedPreferences.
     */
    private long mResetDelayMillis;


    /**
     * Test if sleep timer is enabled.
     *
     * @param sleepArgs Arguments of the sleep service.
     * @return True if the sleep timer is enabled, false otherwise.
     */
    public static boolean isSleepEnabled(Bundle sleepArgs) {
        boolean sleepEnabled = false;

        if (sleepArgs != null) {
            // A missing key reads as 0, which is never greater than the current elapsed time, so
            // null args, missing data and disabled sleep all report false.
            long elapsedRealtime = sleepArgs.getLong("com.brivalor.extra.elapsed_realtime");
            // Enabled only while the wake time is still in the future.
            sleepEnabled = elapsedRealtime > SystemClock.elapsedRealtime();
        }

        return sleepEnabled;
    }


    /**
     * Allows to get the sleep timer status.<br/>
     * <br/>
     * The sleep data is sent back to the caller through the given ResultReceiver wrapper.
     *
     * @param ctx          The caller context.
     * @param wrappedRecvr ResultReceiver wrapper receiving the sleep data.
     */
    public static void sync(Context ctx, ResultReceiverWrapper wrappedRecvr) {
        Intent intent = new Intent(ctx, SleepService.class);
        intent.setAction(Intent.ACTION_SYNC);
        intent.putExtra("com.brivalor.extra.result", wrappedRecvr);
        ctx.startService(intent);
    }

    /**
     * Enable sleep. The sleep delay consists of the default delay used during the last sleep loop.<br/>
     * <br/>
     * Broadcasts an action when the sleep is executed.
     */
    public static void enableSleep(Context ctx) {
        Intent intent = new Intent(ctx, SleepService.class);
        intent.setAction("com.brivalor.action.SLEEP_ENABLE");
        ctx.startService(intent);
    }


    /**
     * Enable sleep. The new delay replaces the default delay during the last sleep loop.
     * Broadcasts an action when the sleep is executed.
     */
    public static void enableSleep(Context ctx, long delayMs) {
        // A zero or negative delay is treated as a request to turn sleep off, not to schedule an
        // alarm.
        if (delayMs <= 0) {
            disableSleep(ctx);
        } else {
            Intent intent = new Intent(ctx, SleepService.class);
            intent.setAction("com.brivalor.action.SLEEP_ENABLE");
            intent.putExtra("com.brivalor.extra.delay", delayMs);
            ctx.startService(intent);
        }
    }


    /**
     * Disable sleep.
     */
    public static void disableSleep(Context ctx) {
        Intent intent = new Intent(ctx, SleepService.class);
        intent.setAction("com.brivalor.action.SLEEP_DISABLED");
        ctx.startService(intent);
    }


    public SleepService() {
        super(TAG);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Restore the service persisted context
        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // An IntentService stops itself once its queue is empty, so each new batch of intents may
        // run in a fresh instance; state must be reloaded here and saved in onDestroy.
        mElapsedRealtime = prefs.getLong("ElapsedRealtime", 0);
        // First-run default is 900000 ms, i.e. 15 minutes.
        mResetDelayMillis = prefs.getLong("DefaultDelay", 900000L);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SYNC)) {
            processSync(intent);
        } else if (action.equals("com.brivalor.action.SLEEP_ENABLE")) {
            processEnable(intent);
        } else if (action.equals("com.brivalor.action.SLEEP_DISABLED")) {
            processDisable(intent);
        } else {
            // Any action other than the three built by the static helpers ends up here.
            Assert.failUnhandledValue(TAG, action);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Save the service context
        SharedPreferences.Editor prefsEditor = getSharedPreferences(TAG, MODE_PRIVATE).edit();
        prefsEditor.putLong("ElapsedRealtime", mElapsedRealtime);
        prefsEditor.putLong("DefaultDelay", mResetDelayMillis);
        // apply() writes to disk asynchronously, but the in-memory preferences are updated at
        // once, so the next onCreate in the same process reads the new values.
        prefsEditor.apply();
    }


    private void broadcastAction(String action, Bundle args) {
        Intent localIntent = new Intent();
        localIntent.setAction(action);
        localIntent.putExtras(args);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }


    private void processSync(Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra("com.brivalor.extra.result");
        if (resultReceiver != null) {
            // Result code 0; the bundle carries the wake time and the current delay.
            resultReceiver.send(0, createExtras());
        }
    }


    private void processEnable(Intent intent) {
        // Check if a new delay is provided
        long delayMs = intent.getLongExtra("com.brivalor.extra.delay", 0);
        // A missing or non-positive delay keeps the previous one, which is how
        // enableSleep(Context) reuses the last delay.
        if (delayMs > 0) {
            mResetDelayMillis = delayMs;
        }
        // Example: at elapsed time 1000000 with the default delay, the alarm is set for 1900000 ms
        // since boot.
        mElapsedRealtime = SystemClock.elapsedRealtime() + mResetDelayMillis;

        // Schedule the sleep timeout
        Bundle extras = createExtras();
        // Same target and request code every time, and FLAG_UPDATE_CURRENT swaps in the new
        // extras, so re-enabling replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = createSleepReceiverPendingIntent(extras);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the alarm is delivered once the device is
        // next awake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, mElapsedRealtime, pendingIntent);

        broadcastAction("com.brivalor.action.SLEEP_ENABLED", extras);
    }


    private void processDisable(Intent intent) {
        mElapsedRealtime = 0;

        Bundle extras = createExtras();
        // PendingIntent matching ignores extras, so this freshly built intent still matches the
        // scheduled alarm and cancels it.
        PendingIntent pendingIntent = createSleepReceiverPendingIntent(extras);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        broadcastAction("com.brivalor.action.SLEEP_DISABLED", extras);

        Log.i(TAG, "Sleep disabled");
    }


    /**
     * Prepare a bundle to be sent in LocalBroadcastManager and in ResultReceiver.
     *
     * @return Sleep information bundle
     */
    private Bundle createExtras() {
        Bundle extras = new Bundle();
        extras.putLong("com.brivalor.extra.elapsed_realtime", mElapsedRealtime);
        extras.putLong("com.brivalor.extra.reset_delay", mResetDelayMillis);
        return extras;
    }


    private PendingIntent createSleepReceiverPendingIntent(Bundle extras) {
        Intent intent = new Intent(this, SleepReceiver.class);
        intent.putExtras(extras);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * This BroadcastReceiver is called by the AlarmManager to sleep the app.
     */
    public static class SleepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Sleep the app
            Log.i(TAG, "Executing sleep.");
            // This only queues a disable request, so SLEEP_EXECUTED below may be broadcast before
            // the service sends SLEEP_DISABLED.
            disableSleep(ctx);

            // Broadcast an action to notify other components
            broadcastSleepCompleted(ctx, intent);
        }


        private void broadcastSleepCompleted(Context ctx, Intent intent) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.brivalor.action.SLEEP_EXECUTED");
            // These are the extras captured when the alarm was scheduled, not the service's
            // current state.
            localIntent.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(localIntent);
        }
    }

}
