/*
 * Drives the alarm and sleep-timer features end to end under Robolectric. Tests launch or build
 * the main activity, tap drawer and alarm-screen controls, and read the results back from the
 * shadow alarm manager, the sticky player-state and alarm-update broadcasts, and the fragment
 * manager. Host.run is given either a condition to wait for or null for a plain pause. Many waits
 * poll until AlarmService is no longer running, which is how a test knows an intent sent to it has
 * been handled. The helpers at the end compute expected trigger times, make the next alarm ring,
 * and synthesize taps on the pickers.
 */
package com.brivalor.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivalor.Host;
import com.brivalor.R;
import com.brivalor.TritonPlayerService;
import com.brivalor.player.MediaPlayer;
import com.brivalor.stdapp.MainActivity;
import com.brivalor.view.TdCircularSeekBar;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Runs after every test so that whatever Host started does not carry into the next test.
     */
    @After
    public void end() {
        Host.end();
    }

    /**
     * Milliseconds in a day, 86,400,000. The L on 1000 makes the product a long. Expected trigger
     * times add it when the time of day has already passed today.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void alarmSetInTheDrawerAndPickerRingsPlaysAndAsksToSnooze() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        // Playback is stopped first, so the PLAYING state checked later in ring can only come from
        // the alarm.
        TritonPlayerService.intentStop(activity);
        Host.run(5000, () -> state(activity) == MediaPlayer.State.STOPPED);
        // The drawer's alarm toggle turns the alarm on; its settings button opens the alarm screen.
        activity.openDrawerMenu();
        activity.findViewById(com.brivalor.stdapp.R.id.stdApp_mainMenu_imageToggleButton_alarm).performClick();
        // The toggle hands its work to AlarmService; waiting until the service has gone means the
        // alarm is scheduled before the settings screen opens.
        Host.run(5000, () -> Host.service(AlarmService.class) == null);
        activity.findViewById(com.brivalor.stdapp.R.id.stdApp_mainMenu_imageButton_alarm_settings).performClick();
        // The alarm-on radio button mirrors the enabled state the drawer toggle just set.
        Host.run(3000, () -> checked(activity, R.id.tritonApp_alarm_radioButton_alarmOn));
        assertTrue(checked(activity, R.id.tritonApp_alarm_radioButton_alarmOn));
        TextView time = (TextView) activity.findViewById(R.id.tritonApp_alarm_button_alarmTimePicker);
        // The default alarm time, in the 12-hour format the test environment uses unless
        // TIME_12_24 is changed.
        assertEquals("7:00 AM", time.getText().toString());
        // 7:00 becomes 7:01 in the time picker.
        time.performClick();
        // Pause so the time picker dialog fragment is attached before its views are looked up.
        Host.run(500, null);
        View picker = ShadowDialog.getLatestDialog().findViewById(R.id.tritonApp_alarm_picker_viewGroup_time);
        // With up set to true, the tap lands near the bottom of the minute wheel and moves it from
        // 00 to 01.
        turn(picker.findViewById(R.id.tritonApp_alarm_numberpicker_minute), true);
        picker.getRootView().findViewById(R.id.tritonApp_alarm_picker_button_set).performClick();
        Host.run(5000, () -> time.getText().toString().equals("7:01 AM"));
        assertEquals("7:01 AM", time.getText().toString());
        // peekNextScheduledAlarm returns the earliest pending alarm, which here is the only one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // next(7, 1) is 7:01 today if that is still ahead of now, otherwise 7:01 tomorrow.
        assertEquals(next(7, 1), alarm.getTriggerAtMs());
        // The drawer toggle stays checked after the time changes, so it tracks the same enabled
        // state as the alarm screen.
        assertTrue(checked(activity, com.brivalor.stdapp.R.id.stdApp_mainMenu_imageToggleButton_alarm));

        ring(activity);
    }

    @Test
    public void snoozeStopsAndRingsAgainFiveMinutesLaterThenOkTurnsTheAlarmOff() throws Exception {
        MainActivity activity = Host.launch("WAAAFM");
        // The alarm is enabled at its stored or default time. ring fires whatever alarm is next,
        // so the exact time does not matter here.
        AlarmService.intentSetEnabled(activity, true);
        Host.run(5000, () -> Host.service(AlarmService.class) == null);
        ring(activity);

        // now is read before Snooze is tapped, so the measured delay can only be equal to or
        // longer than the delay the app used.
        long now = System.currentTimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.tritonApp_alarm_snoozePopup_button_snooze).performClick();
        // Both effects of Snooze are awaited together: playback stops and a new alarm is
        // scheduled.
        Host.run(5000, () -> state(activity) == MediaPlayer.State.STOPPED && alarms().peekNextScheduledAlarm() != null);
        assertEquals(MediaPlayer.State.STOPPED, state(activity));
        assertNull(snoozeDialog(activity));
        long snooze = alarms().peekNextScheduledAlarm().getTriggerAtMs() - now;
        // Five minutes is 300,000 ms. The extra 10,000 ms covers the time that passes between
        // reading now and the app scheduling the alarm.
        assertTrue(snooze >= 5 * 60000 && snooze < 5 * 60000 + 10000);

        // The second ring fires the snooze alarm, because that is now the next scheduled one.
        ring(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.tritonApp_alarm_snoozePopup_button_ok).performClick();
        // OK turns the alarm off entirely, so the drawer toggle unchecks rather than a new alarm
        // being scheduled.
        Host.run(3000, () -> !checked(activity, com.brivalor.stdapp.R.id.stdApp_mainMenu_imageToggleButton_alarm));
        assertFalse(checked(activity, com.brivalor.stdapp.R.id.stdApp_mainMenu_imageToggleButton_alarm));
    }

    @Test
    public void rebootSchedulesTheSetAlarmAgainAndItOpensTheApp() throws Exception {
        // No activity is started before the alarm fires; all intents go through the application
        // context.
        Application app = RuntimeEnvironment.getApplication();
        // The time is set first and the alarm enabled afterwards, waiting for AlarmService after
        // each step.
        AlarmService.intentSetTime(app, 6, 30);
        Host.run(3000, () -> Host.service(AlarmService.class) == null);
        AlarmService.intentSetEnabled(app, true);
        Host.run(3000, () -> Host.service(AlarmService.class) == null);

        // The reboot clears the alarm manager; BOOT_COMPLETED reaches the app.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        // The app's boot receiver has to rebuild the alarm from what it stored, because cancelAll
        // removed everything the shadow alarm manager held.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.run(3000, () -> alarms().peekNextScheduledAlarm() != null);
        // The rescheduled alarm must keep the stored time, 6:30 at its next occurrence.
        assertEquals(next(6, 30), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // It rings with no activity running: the launcher activity starts with the alarm action.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Idling the main looper delivers the fired alarm's pending intent, which ends in an
        // activity start.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start request, so the test builds the activity itself from
        // the recorded intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Two preference values are stored before the activity is built, because it is created
        // directly from the alarm intent rather than through Host.launch.
        app.getSharedPreferences("PrivacyPolicyDialog", 0).edit().putString("PrivacyPolicyVersion", "2024-01").commit();
        app.getSharedPreferences("MainActivity", 0).edit().putString("LastStationId", "WAAAFM").commit();
        Host.prepare();
        // setup runs the activity through create, start and resume with the alarm intent as its
        // launch intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A longer timeout than in ring, because the player starts cold here.
        Host.run(30000, () -> snoozeDialog(activity) != null && state(activity) == MediaPlayer.State.PLAYING);
        assertNotNull(snoozeDialog(activity));
        assertEquals(MediaPlayer.State.PLAYING, state(activity));
    }

    @Test
    public void sleepTimerPickedOnTheCircleStopsPlaybackWhenItEnds() throws Exception {
        // With auto-schedule on, the shadow alarm manager fires alarms by itself once the looper
        // clock passes their time. That is what lets idleFor at the end trigger the sleep timer
        // without calling fireAlarm.
        ShadowAlarmManager.setAutoSchedule(true);
        MainActivity activity = Host.launch("WAAAFM");
        // Playback has to be running first, since the sleep timer is checked by its stopping it.
        Host.run(10000, () -> state(activity) == MediaPlayer.State.PLAYING);
        activity.openDrawerMenu();
        activity.findViewById(com.brivalor.stdapp.R.id.stdApp_mainMenu_imageToggleButton_sleep).performClick();
        Host.run(5000, () -> Host.service(SleepService.class) == null);
        // The same settings button opens the alarm screen; this time the sleep section is checked.
        activity.findViewById(com.brivalor.stdapp.R.id.stdApp_mainMenu_imageButton_alarm_settings).performClick();
        Host.run(5000, () -> checked(activity, R.id.tritonApp_alarm_radioButton_sleepOn));
        assertTrue(checked(activity, R.id.tritonApp_alarm_radioButton_sleepOn));

        activity.findViewById(R.id.tritonApp_alarm_button_sleepDelayPicker).performClick();
        Host.run(500, null);
        View bar = ShadowDialog.getLatestDialog().findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar);
        // Six degrees on the circle is one minute, which keeps the wait at the end of the test
        // short.
        pointAtOneMinute(bar);
        assertEquals("1 minute", ((TextView) bar.getRootView().findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time)).getText().toString());
        bar.getRootView().findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_set).performClick();
        // Set sends the delay to SleepService; waiting for it to stop means the timer is armed.
        Host.run(5000, () -> Host.service(SleepService.class) == null);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 must carry the sleep status icon while the timer runs.
        assertEquals(com.brivalor.stdapp.R.drawable.tritonapp_ic_status_sleep, shadowOf(notifications).getNotification(1).getSmallIcon().getResId());

        // Advancing the looper clock by 60 s, the one-minute delay, lets the auto-scheduled alarm
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Host.run(5000, () -> state(activity) == MediaPlayer.State.STOPPED);
        assertEquals(MediaPlayer.State.STOPPED, state(activity));
    }

    @Test
    public void sleepPickerTurnedKeepsTheMovedDelayAndASnoozeLayoutWithoutTheTimeCloses() throws Exception {
        // A plain FragmentActivity is enough, since both dialogs are shown directly from their
        // fragment classes.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Bundle args = new Bundle();
        args.putInt("LayoutId", com.brivalor.stdapp.R.layout.stdapp_alarm_sleepdelay_picker);
        // The default delay is 30 minutes, 1,800,000 ms. After recreation the label must show the
        // moved value instead of this one.
        args.putLong("DefaultSleepDelayTimeMillis", 30 * 60000L);
        SleepDelayPickerDialogFragment picker = new SleepDelayPickerDialogFragment();
        picker.setArguments(args);
        picker.show(controller.get().getSupportFragmentManager(), "SleepDelayPicker");
        Host.run(500, null);
        // The pointer moves from 30 minutes to one, then the device turns.
        pointAtOneMinute(picker.getDialog().findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar));
        // recreate destroys and rebuilds the activity, the way a configuration change such as
        // rotation does; the restored dialog fragment has to keep the pointer's new position.
        controller.recreate();
        Host.run(500, null);
        assertEquals("1 minute", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time)).getText().toString());

        // simple_list_item_1 is a platform layout with a single text view, so the snooze dialog
        // must open even when its time views are missing.
        AlarmSnoozeDialogFragment.showDialog(controller.get(), android.R.layout.simple_list_item_1);
        Host.run(500, null);
        ((DialogFragment) snoozeDialog(controller.get())).dismiss();
        Host.run(500, null);
        // After dismissal the fragment is gone from the manager, so the tag lookup returns null.
        assertNull(snoozeDialog(controller.get()));
    }

    @Test
    public void passedTimesAndTimesStoredDaysAgoAreSetForTheirNextOccurrence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmService.intentSetEnabled(app, true);
        Host.run(3000, () -> Host.service(AlarmService.class) == null);
        // earlier is now minus 30 minutes, cut to the whole minute. At 00:10 it gives 23:40
        // yesterday, and 23:40 next occurs today, which is again earlier + DAY.
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MINUTE, -30);
        earlier.set(Calendar.SECOND, 0);
        earlier.set(Calendar.MILLISECOND, 0);
        // A time of day already past today: tomorrow.
        AlarmService.intentSetTime(app, earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE));
        Host.run(3000, () -> Host.service(AlarmService.class) == null);
        // A time of day already past today is scheduled for tomorrow, exactly one DAY after
        // earlier.
        assertEquals(earlier.getTimeInMillis() + DAY, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // A time stored two days ago (an alarm turned on again): its next occurrence, still enabled.
        AlarmService.intentSetTimestamp(app, earlier.getTimeInMillis() - 2 * DAY);
        Host.run(3000, () -> Host.service(AlarmService.class) == null);
        assertEquals(earlier.getTimeInMillis() + DAY, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // Registering a null receiver returns the last sticky ALARM_UPDATED broadcast without
        // subscribing to anything.
        Intent updated = app.registerReceiver(null, new IntentFilter("com.brivalor.action.ALARM_UPDATED"));
        // Moving an old timestamp forward must leave the alarm enabled.
        assertTrue(updated.getBooleanExtra("com.brivalor.extra.bool.enabled", false));
        assertEquals(earlier.getTimeInMillis() + DAY, updated.getLongExtra("com.brivalor.extra.long.timestamp", 0));
    }

    @Test
    public void timePickerReadsTwelveAndTwentyFourHourClocksAndMinutesCarryIntoTheHour() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // 12-hour clock: 19:59 shows 7 and PM; the minute turns to 00 and the hour to 8; AM gives 8:00.
        View picker = showTimePicker(activity, 19, 59);
        NumberPicker hour = (NumberPicker) picker.findViewById(R.id.tritonApp_alarm_numberpicker_hour);
        NumberPicker minute = (NumberPicker) picker.findViewById(R.id.tritonApp_alarm_numberpicker_minute);
        assertEquals(7, hour.getValue());
        assertTrue(((Checkable) picker.getRootView().findViewById(R.id.tritonApp_alarm_picker_radioButton_pm)).isChecked());
        // The PM radio button must still have a button drawable after the picker layout is
        // inflated.
        assertNotNull(((CompoundButton) picker.getRootView().findViewById(R.id.tritonApp_alarm_picker_radioButton_pm)).getButtonDrawable());
        // Turning the minute up from 59 wraps it to 00 and carries one into the hour, 7 to 8.
        turn(minute, true);
        assertEquals(8, hour.getValue());
        assertEquals(0, minute.getValue());
        picker.getRootView().findViewById(R.id.tritonApp_alarm_picker_radioButton_am).performClick();
        // With AM selected the picked time is 8:00, which is scheduled at its next occurrence.
        assertEquals(next(8, 0), setTime(picker));

        // 24-hour clock: no AM/PM; 0:00 turned back gives 23:59.
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        picker = showTimePicker(activity, 0, 0);
        assertEquals(View.GONE, picker.getRootView().findViewById(R.id.tritonApp_alarm_picker_radioGroup_AmPm).getVisibility());
        // Turning the minute down from 00 wraps it to 59 and borrows from the hour, 0 to 23.
        turn(picker.findViewById(R.id.tritonApp_alarm_numberpicker_minute), false);
        assertEquals(next(23, 59), setTime(picker));
    }

    @Test
    public void sleepCircleTicksSitOnItsRingWhateverItsLayoutWidth() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The bar is created in code rather than inflated, so only its default attributes apply.
        TdCircularSeekBar bar = new TdCircularSeekBar(activity);
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A 200 by 200 layout puts the centre 100 px from each edge, which the expected value
        // below is measured from.
        bar.layout(0, 0, 200, 200);
        // A one-element array, because the anonymous Canvas can only capture effectively final
        // locals; 0 also marks the first line as not yet seen.
        float[] top = new float[1];
        // The Canvas subclass draws nothing; it only records where the first tick line starts.
        bar.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                if (top[0] == 0) {
                    top[0] = startY;
                }
            }
        });
        // The first tick starts on the ring, 100 - 5 (stroke) - 7 (pointer) - 3 (halo border) above the centre.
        assertEquals(-85f, top[0], 0.5f);
    }

    // Host's part and checks -----------------------------------------------------------------------

    /** The alarm screen's time picker dialog, as AlarmWidget shows it. */
    private static View showTimePicker(FragmentActivity activity, int hourOfDay, int minute) {
        // The fragment reads the starting time and its layout from these argument keys.
        Bundle args = new Bundle();
        args.putInt("HourOfDay", hourOfDay);
        args.putInt("Minute", minute);
        args.putInt("LayoutId", com.brivalor.stdapp.R.layout.stdapp_alarm_time_picker);
        AlarmTimePickerDialogFragment dialog = new AlarmTimePickerDialogFragment();
        dialog.setArguments(args);
        // No tag is given; the test keeps the fragment reference itself.
        dialog.show(activity.getSupportFragmentManager(), null);
        Host.run(500, null);
        // The view group holding the wheels is returned; its root view also holds the AM/PM
        // buttons and Set.
        return dialog.getDialog().findViewById(R.id.tritonApp_alarm_picker_viewGroup_time);
    }

    /** Taps Set and returns the time the alarm service keeps. */
    private static long setTime(View picker) {
        picker.getRootView().findViewById(R.id.tritonApp_alarm_picker_button_set).performClick();
        // Set hands the time to AlarmService; the broadcast is read only once the service has
        // finished.
        Host.run(3000, () -> Host.service(AlarmService.class) == null);
        Intent updated = picker.getContext().registerReceiver(null, new IntentFilter("com.brivalor.action.ALARM_UPDATED"));
        // 0 is returned if the sticky broadcast has no timestamp extra.
        return updated.getLongExtra("com.brivalor.extra.long.timestamp", 0);
    }

    private static ShadowAlarmManager alarms() {
        // The same system service is looked up on every call, so every helper sees the same shadow
        // state.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The next alarm rings and the system hands its intent to the running (singleTask) activity. */
    private static void ring(MainActivity activity) {
        // Fires the earliest pending alarm, whichever test scheduled it.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm's delivery ends in an activity start, which Robolectric records instead of
        // performing.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.brivalor.action.ALARM", intent.getAction());
        // The intent goes to the existing activity instance through onNewIntent rather than
        // creating a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        Host.run(10000, () -> snoozeDialog(activity) != null && state(activity) == MediaPlayer.State.PLAYING);
        assertNotNull(snoozeDialog(activity));
        assertEquals(MediaPlayer.State.PLAYING, state(activity));
    }

    private static boolean checked(FragmentActivity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view counts as unchecked, so polls made before a screen opens return false
        // instead of throwing.
        return view != null && ((Checkable) view).isChecked();
    }

    private static Object snoozeDialog(FragmentActivity activity) {
        // Returns null while no snooze dialog fragment is attached under this tag.
        return activity.getSupportFragmentManager().findFragmentByTag("AlarmSnoozeDialogFragment");
    }

    private static MediaPlayer.State state(Context context) {
        // The player's state comes from its last sticky STATE_CHANGED broadcast; before any has
        // been sent the result is null.
        Intent sticky = context.registerReceiver(null, new IntentFilter("com.brivalor.stationplayer.action.STATE_CHANGED"));
        return sticky == null ? null : (MediaPlayer.State) sticky.getSerializableExtra("com.brivalor.extra.state");
    }

    /** The next time of day hour:minute from now. */
    private static long next(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time earlier than now moves to the same time tomorrow. At 9:00, next(7, 1) gives 7:01
        // tomorrow; a time equal to now stays today.
        return calendar.getTimeInMillis() < System.currentTimeMillis() ? calendar.getTimeInMillis() + DAY : calendar.getTimeInMillis();
    }

    /** A tap below (up) or above the selected number turns the wheel by one while the screen is drawn. */
    private static void turn(View picker, boolean up) {
        // The tap lands 5 px from the bottom edge to turn up and 5 px from the top edge to turn
        // down.
        float y = up ? picker.getHeight() - 5 : 5;
        touch(picker, MotionEvent.ACTION_DOWN, picker.getWidth() / 2, y);
        touch(picker, MotionEvent.ACTION_UP, picker.getWidth() / 2, y);
        View root = picker.getRootView();
        // An offscreen bitmap the size of the root view to draw into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten 50 ms steps give the wheel's scroll 500 ms of looper time, with a draw after each
        // step.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
    }

    /** The sleep picker's pointer moves to 6 degrees: one minute. */
    private static void pointAtOneMinute(View bar) {
        // The point lies at 0.42 of the size from the centre, 6 degrees clockwise from the top. On
        // a 200 px bar that is about (108.8, 16.5), 84 px out from the centre.
        double x = bar.getWidth() * (0.5 + 0.42 * Math.sin(Math.toRadians(6))), y = bar.getHeight() * (0.5 - 0.42 * Math.cos(Math.toRadians(6)));
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, double x, double y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the meta state is 0. The event goes straight
        // to the view, bypassing any window.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, (float) x, (float) y, 0));
    }
}
