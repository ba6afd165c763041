/*
 * A time picker built from two skinned number pickers, inflated from a layout named by the
 * tdContentLayout attribute. The minute picker runs from 0 to 59; when it wraps past either end,
 * the hour moves one step. The hour range and display are set only by initializeTime, so it must
 * run before the hours are used. Listeners are notified only through an explicit onTimeSet call.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;

import com.brivalor.R;

import net.simonvt.numberpicker.NumberPicker;

public class TdTimePicker extends TdLinearLayout {
    private TdNumberPicker mHourSpinner;
    private TdNumberPicker mMinuteSpinner;
    private OnTimeChangedListener mOnTimeChangedListener;
    private boolean mIs24HourView;

    public TdTimePicker(Context context) {
        this(context, null);
    }

    public TdTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        int contentDefaultLayoutId = 0;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdTimePicker);
        if (a != null) {
            // peekValue gives the raw resource id without resolving the layout; the id stays 0
            // when the attribute is absent.
            TypedValue tv = a.peekValue(R.styleable.TdTimePicker_tdContentLayout);
            if (tv != null) {
                contentDefaultLayoutId = tv.resourceId;
            }

            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(contentDefaultLayoutId, this, true);

        mHourSpinner = (TdNumberPicker) findViewById(R.id.tritonApp_alarm_numberpicker_hour);

        mMinuteSpinner = (TdNumberPicker) findViewById(R.id.tritonApp_alarm_numberpicker_minute);
        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        mMinuteSpinner.setOnLongPressUpdateInterval(100);
        // Shows minutes with two digits, e.g. 5 as "05".
        mMinuteSpinner.setFormatter(TdNumberPicker.getTwoDigitFormatter());
        mMinuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
                int minValue = mMinuteSpinner.getMinValue();
                int maxValue = mMinuteSpinner.getMaxValue();

                // Detects a wrap rather than a normal step. Scrolling from 59 to 0 at 10:59 moves
                // the hour to 11, and scrolling from 0 to 59 at 10:00 moves it to 9.
                if (oldVal == maxValue && newVal == minValue) {
                    int newHour = mHourSpinner.getValue() + 1;
                    mHourSpinner.setValue(newHour);

                } else if (oldVal == minValue && newVal == maxValue) {
                    int newHour = mHourSpinner.getValue() - 1;
                    mHourSpinner.setValue(newHour);
                }
            }
        });
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public void initializeTime(int hourOfDay, int minute, boolean is24HourView) {
        if (!is24HourView) {
            // convert [0,23] ordinal to wall clock display
            if (hourOfDay >= 12) {
                // In 12-hour mode, afternoon hours drop by 12, e.g. 15 becomes 3, and midnight (0)
                // shows as 12.
                hourOfDay -= 12;
            } else if (hourOfDay == 0) {
                hourOfDay = 12;
            }
        }

        mIs24HourView = is24HourView;
        final int start = is24HourView ? 0 : 1;
        final int end = is24HourView ? 23 : 12;
        mHourSpinner.setMaxValue(end);
        mHourSpinner.setMinValue(start);
        mHourSpinner.setValue(hourOfDay);
        mMinuteSpinner.setValue(minute);
        // Hours show two digits in 24-hour mode and plain numbers in 12-hour mode. No AM/PM state
        // is kept, so in 12-hour mode getCurrentHour returns the 1 to 12 value shown.
        mHourSpinner.setFormatter(is24HourView ? NumberPicker.getTwoDigitFormatter() : null);
    }

    public void onTimeSet() {
        // Nothing in this class calls onTimeSet, so spinner changes alone never reach the
        // listener; a null listener is ignored.
        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
        }
    }

    public int getCurrentHour() {
        return mHourSpinner.getValue();
    }

    public int getCurrentMinute() {
        return mMinuteSpinner.getValue();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(TdTimePicker view, int hourOfDay, int minute);
    }

}
