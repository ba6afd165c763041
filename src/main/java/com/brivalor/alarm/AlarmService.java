/*
 * Keeps one daily alarm, an enabled flag plus an absolute wake-up time, inside an IntentService.
 * The static helpers only build intents, and the service handles them in order on its worker
 * thread. onCreate loads the state from private preferences and onDestroy saves it back, so values
 * carry over between runs of the service. Set and reboot actions reprogram AlarmManager and post a
 * sticky update broadcast. When the alarm fires, AlarmReceiver opens the launcher activity with an
 * alarm action, and BootReceiver forwards what it receives as the reboot action.
 */
package com.brivalor.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;

import java.util.Calendar;

public class AlarmService extends IntentService {

    private final static String TAG = AlarmService.class.getName();
    private boolean mEnabled;
    private long mTimestamp;

    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static void intentSetEnabled(Context context, boolean enabled) {

        // Only the enabled extra is sent, so processSet keeps the stored timestamp through its
        // getLongExtra default.
        if (context != null) {
            Intent i = new Intent(context.getApplicationContext(), AlarmService.class);
            i.setAction("com.brivalor.action.ALARM_SET");
            i.putExtra("com.brivalor.extra.bool.enabled", enabled);
            context.startService(i);
        }
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static void intentSetTime(Context context, int hourOfDay, int minute) {

        // The hour and minute become an absolute time for their next occurrence, worked out from
        // the caller's clock at the moment of the call.
        long timestamp = createAlarmTimestamp(hourOfDay, minute);

        intentSetTimestamp(context, timestamp);
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static void intentSetTimestamp(Context context, long timestamp) {

        if (context != null) {
            Intent i = new Intent(context.getApplicationContext(), AlarmService.class);
            i.setAction("com.brivalor.action.ALARM_SET");
            // Only the timestamp is sent, so the stored enabled flag is left as it is.
            i.putExtra("com.brivalor.extra.long.timestamp", timestamp);
            context.startService(i);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static void intentSnooze(Context context) {
        if (context != null) {
            Intent i = new Intent(context.getApplicationContext(), AlarmService.class);
            // A snooze carries no extras; processSnooze only schedules a one-off wake-up and
            // leaves the stored state alone.
            i.setAction("com.brivalor.action.ALARM_SNOOZE");
            context.startService(i);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    public AlarmService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {

        super.onCreate();

        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        mEnabled = prefs.getBoolean("Enabled", false);
        // A stored 0 means nothing was saved yet, and the default becomes the next 7:00.
        mTimestamp = prefs.getLong("Timestamp", 0x0L);
        if (mTimestamp == 0x0L) {
            mTimestamp = createAlarmTimestamp(7, 0); // 7:00 AM by default
        }
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        // Every action that changes the stored state goes through processSet, and the other
        // branches reuse or bypass that state.
        if (action.equals("com.brivalor.action.ALARM_SET")) {
            processSet(intent);
        }
        else if (action.equals("com.brivalor.action.ALARM_SNOOZE")) {
            processSnooze();
        }
        else if (action.equals("com.brivalor.action.ACTION_ALARM_PHONE_REBOOTED")) {
            processPhoneRebooted();
        }
        else {
            Assert.failUnhandledValue(TAG, action);
        }
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Save preferences
        SharedPreferences.Editor prefsEditor = getSharedPreferences(TAG, MODE_PRIVATE).edit();
        prefsEditor.putBoolean("Enabled", mEnabled);
        prefsEditor.putLong("Timestamp", mTimestamp);
        prefsEditor.apply();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Internal
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    private static long createAlarmTimestamp(int hourOfDay, int minute) {

        // Example: at 08:30 a request for 7:00 first gives today 07:00:00.000, which is before
        // now, so one day is added and the result is tomorrow at 07:00. A time equal to now is not
        // moved.
        long nowTimestamp = System.currentTimeMillis();

        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(nowTimestamp);
        alarmCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        alarmCalendar.set(Calendar.MINUTE, minute);
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);

        long alarmTimestamp = alarmCalendar.getTimeInMillis();
        if (alarmTimestamp < nowTimestamp) {
            alarmTimestamp += DateUtils.DAY_IN_MILLIS; // Tomorrow
        }

        return alarmTimestamp;
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    private Bundle createExtras() {

        // Uses the same extra keys as the incoming set intents, so a receiver reads the state the
        // same way processSet does.
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.brivalor.extra.bool.enabled", mEnabled);
        bundle.putLong("com.brivalor.extra.long.timestamp", mTimestamp);
        return bundle;
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    private void broadcastAlarmUpdated() {

        Intent i = new Intent("com.brivalor.action.ALARM_UPDATED");
        i.putExtras(createExtras());
        // The sticky broadcast stays after it is sent, so a receiver registered later still gets
        // the latest enabled flag and time.
        sendStickyBroadcast(i);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    private void updateAlarmManager() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent i = new Intent(this, AlarmReceiver.class);
        // Request code 0 and an identical intent give the same PendingIntent here and in
        // processSnooze. A new set replaces any earlier alarm, including a pending snooze, and
        // cancel removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Update the alarm
        if (mEnabled && (mTimestamp > System.currentTimeMillis())) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, mTimestamp, pendingIntent);
        }
        else {
            alarmManager.cancel(pendingIntent);
        }
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    private void processSet(Intent intent) {

        // Each field falls back to its current value, so a set intent with one extra changes only
        // that field.
        mEnabled = intent.getBooleanExtra("com.brivalor.extra.bool.enabled", mEnabled);
        mTimestamp = intent.getLongExtra("com.brivalor.extra.long.timestamp", mTimestamp);

        // While the timestamp has already passed, add one day
        while (mTimestamp < System.currentTimeMillis()) {
            mTimestamp += DateUtils.DAY_IN_MILLIS;
        }

        updateAlarmManager();
        broadcastAlarmUpdated();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    private void processPhoneRebooted() {

        // No extras and no roll-forward here, so a stored time that has already passed leads
        // updateAlarmManager to cancel instead of arm.
        updateAlarmManager();
        broadcastAlarmUpdated();
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    private void processSnooze() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // 60000 * 5 is 300000 ms, five minutes from now. The stored state is not changed and no
        // update broadcast is sent.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60000 * 5), pendingIntent);
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The target is whichever activity the app declares as its launcher, resolved each
            // time the alarm fires.
            String mainActivityClass = ApplicationUtil.getLauncherActivityInfo(context).name;
            Intent i = new Intent("com.brivalor.action.ALARM");
            i.setClassName(context.getApplicationContext(), mainActivityClass);
            // A receiver's context is not an activity, so a new task is needed to start the
            // activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static class BootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Passes the work to AlarmService, which re-arms the alarm from its saved state.
            Intent i = new Intent(context, AlarmService.class);
            i.setAction("com.brivalor.action.ACTION_ALARM_PHONE_REBOOTED");
            context.startService(i);
        }
    }
}
