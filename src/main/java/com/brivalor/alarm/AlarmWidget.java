/*
 * Builds a widget with two controls: an alarm on/off pair with a time button, and a sleep on/off
 * pair with a countdown button. User actions only send requests to AlarmService or SleepService.
 * The widget's view changes only when the services report back: the alarm state arrives as a
 * broadcast and the sleep state as a Bundle. The lifecycle overrides run the alarm half first,
 * then the sleep half. Views are bound in onCreateView, receivers are registered and state is
 * synced in onActivityCreated, and everything is released in onDestroyView. Subclasses supply the
 * layouts for the two picker dialogs.
 */
package com.brivalor.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivalor.R;
import com.brivalor.Widget;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.StringUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class AlarmWidget extends Widget {
    /**
     * Last alarm state reported by the ALARM_UPDATED broadcast; the radio listeners compare
     * against it so they only send a request when the user's choice differs from it.
     */
    private boolean mAlarmEnabled;
    private AlarmTimePickerDialogFragment mAlarmPickerDialogFragment;
    private TextView mAlarmPickerButton;
    private RadioButton mAlarmOnRadioButton;
    private RadioButton mAlarmOffRadioButton;
    /**
     * Alarm time in epoch milliseconds from the broadcast; 0 until a broadcast with the extra
     * arrives.
     */
    private long mAlarmTimestamp;
    private CountDownTimer mSleepCountDownTimer;
    private SleepDelayPickerDialogFragment mSleepPickerDialogFragment;
    private TextView mSleepPickerButton;
    private RadioButton mSleepOnRadioButton;
    private RadioButton mSleepOffRadioButton;
    private BroadcastReceiver mSleepReceiver;
    /**
     * Latest sleep state from SleepService, a saved instance state or a local broadcast.
     * isSleepEnabled and getRemainingSleepMillis read from it, and onSaveInstanceStateSleep saves
     * it.
     */
    private Bundle mSleepExtras;

    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAlarmUpdated(intent);
        }
    };


    // Override public methods
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout, and both halves then look up their own views in it.
        // Any missing view is tolerated by the null checks.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        onCreateViewAlarm(view, savedInstanceState);
        onCreateViewSleep(view, savedInstanceState);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onActivityCreatedAlarm(savedInstanceState);
        onActivityCreatedSleep(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveInstanceStateAlarm(outState);
        onSaveInstanceStateSleep(outState);
    }

    @Override
    public void onDestroyView() {
        // Receivers and views are released before super.onDestroyView so the view-bound fields are
        // cleared while the activity is still reachable through getActivity.
        onDestroyViewAlarm();
        onDestroyViewSleep();
        super.onDestroyView();
    }

    public abstract int getAlarmPickerLayout();
    public abstract int getSleepPickerLayout();



    @Override
    protected int getLabelId() {
        return R.string.tritonApp_alarm_label;
    }

    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // Shown only when the station bundle exists and carries a non-empty "Callsign"; a null
        // station hides the widget.
        boolean displayed = false;

        if(station != null){
            String callsign = station.getString("Callsign");
            if(!StringUtil.isNullOrEmpty(callsign)){
                displayed = true;
            }
        }

        return displayed;
    }



    // Private
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    private void onCreateViewAlarm(View rootView, Bundle savedInstanceState) {
        mAlarmOnRadioButton = (RadioButton)rootView.findViewById(R.id.tritonApp_alarm_radioButton_alarmOn);
        if(mAlarmOnRadioButton != null){
            mAlarmOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton button, boolean checked){
                    // onAlarmUpdated calls setChecked to mirror the service state, which also
                    // fires this listener. The mAlarmEnabled test keeps that echo from sending the
                    // same request back to the service.
                    if(checked && !mAlarmEnabled){
                        AlarmService.intentSetEnabled(getActivity(), true);
                    }
                }
            });
        }

        mAlarmOffRadioButton = (RadioButton)rootView.findViewById(R.id.tritonApp_alarm_radioButton_alarmOff);
        if(mAlarmOffRadioButton != null){
            mAlarmOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if(checked && mAlarmEnabled){
                        AlarmService.intentSetEnabled(getActivity(), false);
                    }
                }
            });
        }

        mAlarmPickerButton = (TextView)rootView.findViewById(R.id.tritonApp_alarm_button_alarmTimePicker);
        if(mAlarmPickerButton != null){
            mAlarmPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlarmPicker();
                }
            });
        }
    }

    private void onActivityCreatedAlarm(Bundle savedInstanceState) {
        IntentFilter intentFilter = new IntentFilter("com.brivalor.action.ALARM_UPDATED");
        // registerReceiver returns the current sticky ALARM_UPDATED intent, or null if none
        // exists. Passing it straight to onAlarmUpdated fills the views at once instead of waiting
        // for the next broadcast.
        Intent intent = getActivity().registerReceiver(mAlarmReceiver, intentFilter);
        onAlarmUpdated(intent);
    }

    private void onSaveInstanceStateAlarm(Bundle outState) {
    }

    private void onDestroyViewAlarm(){
        // Pairs with the registration in onActivityCreatedAlarm on the same activity.
        getActivity().unregisterReceiver(mAlarmReceiver);
        mAlarmOnRadioButton     = null;
        mAlarmOffRadioButton    = null;
        mAlarmPickerButton      = null;
    }

    private void onAlarmUpdated(Intent intent){
        // A null intent keeps the previous enabled flag and timestamp; missing extras fall back to
        // false and 0.
        if(intent != null) {
            mAlarmEnabled   = intent.getBooleanExtra("com.brivalor.extra.bool.enabled", false);
            mAlarmTimestamp = intent.getLongExtra("com.brivalor.extra.long.timestamp", 0L);
        }

        if(mAlarmOnRadioButton != null){
            mAlarmOnRadioButton.setChecked(mAlarmEnabled);
        }
        if(mAlarmOffRadioButton != null){
            mAlarmOffRadioButton.setChecked(!mAlarmEnabled);
        }
        if(mAlarmPickerButton != null){
            mAlarmPickerButton.setEnabled(mAlarmEnabled);
        }

        if(mAlarmPickerButton != null){
            // Uses the device's 12/24-hour preference. A timestamp of 0 is rendered as the epoch
            // converted to local time.
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            String timeStr = timeFormat.format(new Date(mAlarmTimestamp));
            mAlarmPickerButton.setText(timeStr);
            mAlarmPickerButton.setEnabled(mAlarmEnabled);
        }
    }

    private void showAlarmPicker(){
        // Show the AlarmPicker
        Calendar cal = Calendar.getInstance();
        // Splits the stored timestamp into hour and minute in the default time zone so the picker
        // opens at the current alarm time.
        cal.setTimeInMillis(mAlarmTimestamp);

        Bundle args = new Bundle();
        args.putInt("HourOfDay", cal.get(Calendar.HOUR_OF_DAY));
        args.putInt("Minute", cal.get(Calendar.MINUTE));
        args.putInt("LayoutId", getAlarmPickerLayout());

        if(mAlarmPickerDialogFragment == null){
            mAlarmPickerDialogFragment = new AlarmTimePickerDialogFragment();
        }

        // The fragment instance is reused between taps. The isAdded check stops a second tap from
        // showing it again, and the arguments are only replaced while it is not showing.
        if(!mAlarmPickerDialogFragment.isAdded()){
            mAlarmPickerDialogFragment.setArguments(args);
            mAlarmPickerDialogFragment.show(getChildFragmentManager(), AlarmTimePickerDialogFragment.class.getSimpleName());
        }
    }



    private void onCreateViewSleep(View rootView, Bundle savedInstanceState) {
        mSleepOnRadioButton = (RadioButton)rootView.findViewById(R.id.tritonApp_alarm_radioButton_sleepOn);
        if(mSleepOnRadioButton != null){
            mSleepOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same echo guard as the alarm radios, but the current state comes from
                    // isSleepEnabled over mSleepExtras.
                    if(isChecked && !isSleepEnabled()){
                        SleepService.enableSleep(getActivity());
                    }
                }
            });
        }

        mSleepOffRadioButton = (RadioButton)rootView.findViewById(R.id.tritonApp_alarm_radioButton_sleepOff);
        if(mSleepOffRadioButton != null){
            mSleepOffRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked && isSleepEnabled()){
                        SleepService.disableSleep(getActivity());
                    }
                }
            });
        }

        mSleepPickerButton = (TextView)rootView.findViewById(R.id.tritonApp_alarm_button_sleepDelayPicker);
        if(mSleepPickerButton != null){
            mSleepPickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSleepPickerDialog();
                }
            });
        }
    }

    private void onActivityCreatedSleep(Bundle savedInstanceState) {
        // Restore saved state
        if(savedInstanceState != null){
            // Applies the sleep state saved before recreation right away, so the views are correct
            // before the service's answer arrives.
            Bundle sleepExtras = savedInstanceState.getBundle("SleepExtras");
            onSleepUpdated(sleepExtras);
        }

        // Synchronize with service
        ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
        resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
            @Override
            public void onReceiveResult(ResultReceiverWrapper resultReceiver, int resultCode, Bundle resultData) {
                // The listener detaches itself after handling one result, so this sync delivers
                // its state once.
                resultReceiver.setListener(null);
                onSleepUpdated(resultData);
            }
        });
        SleepService.sync(getActivity(), resultReceiver);


        // Register receiver
        mSleepReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSleepUpdated(intent.getExtras());
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.action.SLEEP_ENABLED");
        intentFilter.addAction("com.brivalor.action.SLEEP_DISABLED");
        // Sleep updates use the app-local broadcast manager, unlike the alarm receiver, so
        // onDestroyViewSleep must unregister through the same manager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSleepReceiver, intentFilter);
    }

    private void onSaveInstanceStateSleep(Bundle outState) {
        outState.putBundle("SleepExtras", mSleepExtras);
    }

    private void onDestroyViewSleep(){
        if(mSleepReceiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSleepReceiver);
            mSleepReceiver = null;
        }

        if(mSleepOnRadioButton != null){
            mSleepOnRadioButton.setOnCheckedChangeListener(null);
            mSleepOnRadioButton = null;
        }

        if(mSleepOffRadioButton != null){
            mSleepOffRadioButton.setOnCheckedChangeListener(null);
            mSleepOffRadioButton = null;
        }

        // Cancelling the timer stops its ticks from writing to the picker button once the view is
        // gone.
        if(mSleepCountDownTimer != null){
            mSleepCountDownTimer.cancel();
            mSleepCountDownTimer = null;
        }

        if(mSleepPickerButton != null){
            mSleepPickerButton.setOnClickListener(null);
            mSleepPickerButton = null;
        }

        mSleepPickerDialogFragment = null;
    }

    private void onSleepUpdated(Bundle sleepExtras) {
        mSleepExtras = sleepExtras;

        final long resetDelayMillis;
        if(sleepExtras == null){
            // With no state at all the label falls back to 900000 ms; updateSleepCountDown turns
            // that into 15 minutes, 0 seconds, shown as "15:00".
            resetDelayMillis = 900000L;
        }
        else {
            // If the bundle exists but lacks the key, the delay is 0 and the label shows "00:00".
            resetDelayMillis = sleepExtras.getLong("com.brivalor.extra.reset_delay", 0L);
        }

        final boolean sleepEnabled = isSleepEnabled();

        if(mSleepOnRadioButton != null){
            mSleepOnRadioButton.setChecked(sleepEnabled);
        }

        if(mSleepOffRadioButton != null){
            mSleepOffRadioButton.setChecked(!sleepEnabled);
        }

        if(mSleepPickerButton != null){
            mSleepPickerButton.setEnabled(sleepEnabled);

            // Any earlier timer is cancelled first so two timers never update the label at once.
            if(mSleepCountDownTimer != null){
                mSleepCountDownTimer.cancel();
                mSleepCountDownTimer = null;
            }

            if(sleepEnabled){
                long remainingMillis = getRemainingSleepMillis();

                // Ticks every second with the time left; e.g. 125400 ms shows "02:05". When the
                // countdown ends, the label switches to the reset delay.
                mSleepCountDownTimer = new CountDownTimer(remainingMillis, 1000){
                    @Override
                    public void onTick(long millisUntilFinished) {
                        updateSleepCountDown(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        updateSleepCountDown(resetDelayMillis);
                    }
                }.start();
            }
            else {
                updateSleepCountDown(resetDelayMillis);
            }
        }
    }

    private long getRemainingSleepMillis() {
        long remainingMillis = 0L;

        if(mSleepExtras != null) {
            long sleepElapsedRealtime = mSleepExtras.getLong("com.brivalor.extra.elapsed_realtime", 0L);
            // The extra holds an end point on the elapsedRealtime clock, so subtracting now gives
            // the time left. The result is negative once that point has passed, and 0 when there
            // are no extras.
            remainingMillis = sleepElapsedRealtime - SystemClock.elapsedRealtime();
        }
        return remainingMillis;
    }

    private void showSleepPickerDialog(){
        Bundle args = new Bundle();
        args.putInt("LayoutId", getSleepPickerLayout());
        // The dialog turns this into whole minutes and uses it only when it is positive.
        args.putLong("DefaultSleepDelayTimeMillis", getRemainingSleepMillis());

        if(mSleepPickerDialogFragment == null){
            mSleepPickerDialogFragment = new SleepDelayPickerDialogFragment();
        }

        if(!mSleepPickerDialogFragment.isAdded()){
            mSleepPickerDialogFragment.setArguments(args);
            mSleepPickerDialogFragment.show(getChildFragmentManager(), SleepDelayPickerDialogFragment.class.getSimpleName());
        }
    }


    private boolean isSleepEnabled() {
        return SleepService.isSleepEnabled(mSleepExtras);
    }


    private void updateSleepCountDown(long millisUntilFinished) {
        if(mSleepPickerButton != null){
            long minutes = 0;
            long seconds = 0;

            if(millisUntilFinished > 0){
                // Whole minutes and the seconds within the last minute; e.g. 900000 ms gives 15
                // and 0. Zero or negative input stays at "00:00".
                minutes = millisUntilFinished / 60000;
                seconds = (millisUntilFinished / 1000) % 60;
            }

            String formattedTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            mSleepPickerButton.setText(formattedTime);
        }
    }
}
