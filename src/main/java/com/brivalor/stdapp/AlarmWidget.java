/*
 * Binds the shared alarm widget to this app's layouts for the main screen, the sleep-delay picker
 * and the alarm time picker.
 */
package com.brivalor.stdapp;

public class AlarmWidget extends com.brivalor.alarm.AlarmWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_alarm;
    }


    @Override
    public int getSleepPickerLayout() {
        return R.layout.stdapp_alarm_sleepdelay_picker;
    }


    @Override
    public int getAlarmPickerLayout() {
        return R.layout.stdapp_alarm_time_picker;
    }
}
