/*
 * Dialog shown for a ringing alarm. It shows the current time, refreshed each minute, and offers
 * two buttons. Snooze stops playback through TritonPlayerService, asks AlarmService for a wake-up
 * in five minutes and shows a toast. OK disables the alarm. The layout id comes from the arguments
 * set by showDialog, and the time view and both buttons are optional in that layout.
 */
package com.brivalor.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivalor.R;
import com.brivalor.TdDialogFragment;
import com.brivalor.TritonPlayerService;
import com.brivalor.util.ApplicationUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmSnoozeDialogFragment extends TdDialogFragment{

    /**
     * Read from the "Layout" argument; without arguments it stays 0.
     */
    private int mDefaultLayoutId;
    private TextView mSnoozeTimeTextView;

    // //////////////////////////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver mSnoozeTimeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action))
                updateDisplay();
        }
    };


    // //////////////////////////////////////////////////////////////////////////////////////////////
    private static AlarmSnoozeDialogFragment newInstance(int layout) {
        // The layout id goes into the fragment arguments rather than a field, so it is still there
        // when the fragment is recreated.
        final AlarmSnoozeDialogFragment frag = new AlarmSnoozeDialogFragment();
        final Bundle args = new Bundle();

        args.putInt("Layout", layout);
        frag.setArguments(args);
        return frag;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static void showDialog(FragmentActivity activity, int layout) {
        AlarmSnoozeDialogFragment fragment = newInstance(layout);
        // The simple class name is used as the fragment manager tag.
        fragment.show(activity.getSupportFragmentManager(), AlarmSnoozeDialogFragment.class.getSimpleName());
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_Panel);

        // Argument
        Bundle args = getArguments();
        if (args != null)
            mDefaultLayoutId = args.getInt("Layout");
    }

    @Override
    public void onDestroy() {

        // Snooze Time
        if (mSnoozeTimeTextView != null) {
            // Registration happens in onCreateContentView, only when the time view exists.
            // Unregistering here ties the per-minute updates to the fragment's lifetime, and the
            // fields are nulled so it is unregistered once.
            getActivity().unregisterReceiver(mSnoozeTimeUpdateReceiver);
            mSnoozeTimeUpdateReceiver = null;
        }
        mSnoozeTimeTextView = null;
        super.onDestroy();
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    @SuppressWarnings("deprecated")
    public int getTitleResourceId() {
        return 0;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateContentView(LayoutInflater inflater) {

        // Inflated with no parent, and the result is returned as the dialog's content view.
        View view = inflater.inflate(mDefaultLayoutId, null);
        if (view != null) {

            // Kept final so the OK listener can still use it after this method returns.
            final Context context = view.getContext();

            mSnoozeTimeTextView = (TextView) view.findViewById(R.id.tritonApp_alarm_snoozePopup_textView_snoozeTime);
            if (mSnoozeTimeTextView != null) {
                // Filled in at once, since the first tick can be up to a minute away.
                updateDisplay();
                context.registerReceiver(mSnoozeTimeUpdateReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            }

            Button snoozeButton = (Button)view.findViewById(R.id.tritonApp_alarm_snoozePopup_button_snooze);
            if(snoozeButton != null) {
                snoozeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSnoozeClick();
                    }
                });
            }

            Button setButton = (Button) view.findViewById(R.id.tritonApp_alarm_snoozePopup_button_ok);
            if(setButton != null) {
                setButton.setText(R.string.tritonApp_common_ok);
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // OK only clears the enabled flag; the stored time stays for the next time
                        // the alarm is enabled.
                        AlarmService.intentSetEnabled(context, false);
                        AlarmSnoozeDialogFragment.this.dismiss();
                    }
                });
            }
        }

        return view;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    private void onSnoozeClick() {
        //stop the player and schedule the alarm again in 5 min
        TritonPlayerService.intentStop(getActivity());
        // The player is stopped before the snooze is scheduled, and the dialog is dismissed before
        // the toast is shown.
        AlarmService.intentSnooze(getActivity());
        this.dismiss();
        String snoozetitle=getResources().getString(R.string.tritonApp_alarm_snooze);
        //build the toast info
        snoozetitle=snoozetitle + " : 5 mins";
        Toast.makeText(getActivity(),snoozetitle,Toast.LENGTH_LONG ).show();
    }


    // //////////////////////////////////////////////////////////////////////////////////////////////
    private void updateDisplay() {

        if (mSnoozeTimeTextView != null) {
            Context context = mSnoozeTimeTextView.getContext();
            Locale appLocale = ApplicationUtil.getAppLocale(context);
            // Reads the current moment, and the time format follows the device's 12 or 24 hour
            // setting.
            Calendar calendar = Calendar.getInstance(appLocale);
            Date date = calendar.getTime();
            String snoozeTimeStr = DateFormat.getTimeFormat(context).format(date);
            mSnoozeTimeTextView.setText(snoozeTimeStr);
        }
    }
}
