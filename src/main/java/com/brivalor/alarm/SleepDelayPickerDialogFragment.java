/*
 * Shows a dialog for picking a sleep delay in whole minutes, from 0 to 60, on a circular seek bar.
 * The dialog's content comes from a layout id passed in the arguments. The starting value is the
 * default of 15, a positive delay from the arguments, or the value saved before recreation. A text
 * view shows the value through a plural string and is redrawn on every seek bar change. Set turns
 * the minutes into milliseconds and starts sleep through SleepService; Cancel only dismisses.
 */
package com.brivalor.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.brivalor.R;
import com.brivalor.TdDialogFragment;
import com.brivalor.view.TdCircularSeekBar;

public class SleepDelayPickerDialogFragment extends TdDialogFragment {
    private TdCircularSeekBar mCircularSeekBar;
    private int mDefaultLayoutId;
    /**
     * Selected delay in minutes; the seek bar listener updates it, and it is saved as
     * "ProgressSaved".
     */
    private int mProgress = 15;
    private TextView mSleepTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Stays -1 without arguments; a missing key in the arguments reads as 0. Either way the
        // positive-delay test fails and mProgress keeps 15.
        long defaultDelayTimeMillis = -1;
        if(args != null){
            mDefaultLayoutId = args.getInt("LayoutId");
            defaultDelayTimeMillis = args.getLong("DefaultSleepDelayTimeMillis");
        }

        // Saved progress overrides a positive delay passed in the arguments, which is used only
        // when the dialog is first created.
        if(defaultDelayTimeMillis > 0 && savedInstanceState == null){
            // Convert milliseconds to minutes
            mProgress = (int)(defaultDelayTimeMillis / (60 * 1000));
        }
        else if(savedInstanceState != null){
            // Restore saved progress
            mProgress = savedInstanceState.getInt("ProgressSaved", 15);
        }
    }

    @Override
    public int getTitleResourceId() {
        return R.string.tritonApp_alarm_sleepDelayPicker_title;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater) {
        View view = inflater.inflate(mDefaultLayoutId, null);
        if(view != null){
            mCircularSeekBar = (TdCircularSeekBar)view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_circularSeekBar);
            mCircularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
                @Override
                public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                    mProgress = progress;
                    updateSleepTimeView();
                }
            });
            // The maximum is 60 minutes, matching the delay computed in the Set handler.
            mCircularSeekBar.setMax(60);
            mCircularSeekBar.setProgress(mProgress);

            mSleepTimeView = (TextView)view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_textView_time);

            Button cancelButton = (Button)view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_cancel);
            if(cancelButton != null){
                cancelButton.setText(R.string.tritonApp_common_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

            Button setButton = (Button)view.findViewById(R.id.tritonApp_alarm_sleepDelayPicker_button_set);
            if(setButton != null){
                setButton.setText(R.string.tritonApp_common_ok);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mCircularSeekBar != null){
                            // Multiplies in long from the boxed progress; e.g. 25 minutes gives
                            // 1500000 ms.
                            long delayMillis = Long.valueOf(mCircularSeekBar.getProgress()) * 60 * 1000;
                            SleepService.enableSleep(getActivity(), delayMillis);
                        }

                        dismiss();
                    }
                });
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateContentView has bound the text view, so the label shows the starting
        // progress.
        updateSleepTimeView();

        if(mCircularSeekBar != null){
            mCircularSeekBar.updateSkin();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ProgressSaved", mProgress);
    }

    private void updateSleepTimeView(){
        if(mSleepTimeView != null){
            // mProgress is both the count that selects the plural form and the number formatted
            // into it.
            String progressStr = getResources().getQuantityString(R.plurals.tritonApp_alarm_sleepDelayTime, mProgress, mProgress);
            mSleepTimeView.setText(progressStr);
        }
    }
}
