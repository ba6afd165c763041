/*
 * Dialog for choosing the alarm time with a TdTimePicker, plus AM/PM radio buttons that show only
 * in 12-hour mode. Layout id, hour and minute come from the fragment arguments. Each time change
 * from the picker is turned into a 24-hour hour and sent straight to AlarmService. Set calls the
 * picker's onTimeSet and then dismisses, and Cancel only dismisses.
 */
package com.brivalor.alarm;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.brivalor.R;
import com.brivalor.TdDialogFragment;
import com.brivalor.view.TdRadioButton;
import com.brivalor.view.TdTimePicker;

import java.text.DateFormatSymbols;

public class AlarmTimePickerDialogFragment extends TdDialogFragment implements TdTimePicker.OnTimeChangedListener {

    private RadioGroup mAmPmRadioGroup;
    private TdRadioButton mAmRadioButton;
    private TdRadioButton mPmRadioButton;
    private TdTimePicker mTimePicker;

    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    @SuppressWarnings("deprecation")
    public int getTitleResourceId() {
        return 0;
    }


    @Override
    public View onCreateContentView(LayoutInflater inflater) {

        // Arguments must be set; a missing key reads as 0. The radio group, both radio buttons and
        // the picker must be in the layout, since they are used without null checks.
        Bundle args = getArguments();
        int layout = args.getInt("LayoutId");
        int hourOfDay = args.getInt("HourOfDay");
        int minute = args.getInt("Minute");
        View view = inflater.inflate(layout, null);

        if (view != null) {

            // Look if the 24 hour format is used
            boolean _24HourView = DateFormat.is24HourFormat(view.getContext());

            // Initialize
            final boolean isAmContext = hourOfDay < 12;

            mAmPmRadioGroup = (RadioGroup) view.findViewById(R.id.tritonApp_alarm_picker_radioGroup_AmPm);
            mAmPmRadioGroup.setVisibility(_24HourView ? View.GONE : View.VISIBLE);
            // Default-locale symbols, with AM at index 0 and PM at index 1.
            String[] amPmStrings = new DateFormatSymbols().getAmPmStrings();

            mAmRadioButton = (TdRadioButton) view.findViewById(R.id.tritonApp_alarm_picker_radioButton_am);
            mAmRadioButton.setText(amPmStrings[0]);
            mAmRadioButton.setChecked(isAmContext);

            mPmRadioButton = (TdRadioButton) view.findViewById(R.id.tritonApp_alarm_picker_radioButton_pm);
            mPmRadioButton.setText(amPmStrings[1]);
            mPmRadioButton.setChecked(!isAmContext);

            // TimePicker
            mTimePicker = (TdTimePicker) view.findViewById(R.id.tritonApp_alarm_picker_viewGroup_time);
            mTimePicker.initializeTime(hourOfDay, minute, _24HourView);
            mTimePicker.setOnTimeChangedListener(this);


            // Cancel button
            Button cancelButton = (Button) view.findViewById(R.id.tritonApp_alarm_picker_button_cancel);
            if (cancelButton != null) {
                cancelButton.setText(R.string.tritonApp_common_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlarmTimePickerDialogFragment.this.dismiss();

                    }
                });
            }

            // Set button
            Button setButton = (Button) view.findViewById(R.id.tritonApp_alarm_picker_button_set);
            if (setButton != null) {
                setButton.setText(R.string.tritonApp_common_ok);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTimePicker.onTimeSet();
                        AlarmTimePickerDialogFragment.this.dismiss();
                    }
                });
            }
        }

        return view;
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // TdTimePicker.OnTimeChangedListener
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onTimeChanged(TdTimePicker picker, int hourOfDay, int minute) {

        // In 12-hour mode the radio buttons set the half of the day. Examples: AM with 12 gives 0,
        // PM with 12 gives 12, and PM with 3 gives 15.
        if (!picker.is24HourView()) {
            if (mAmRadioButton.isChecked())
                hourOfDay = hourOfDay % 12;
            else
                hourOfDay = hourOfDay % 12 + 12;
        }

        // Sent on every change, so a time picked before Cancel is pressed has already gone to
        // AlarmService.
        AlarmService.intentSetTime(picker.getContext(), hourOfDay, minute);
    }
}
