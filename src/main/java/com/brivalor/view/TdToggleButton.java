/*
 * A toggle button with optional upper-case on/off labels, skinning, and a checked-change listener
 * that is told whether the change came from a user click. performClick raises a flag; the
 * following setChecked passes it to the listener and then clears it. A broadcasting flag stops a
 * listener that sets the state again from being notified a second time. The on and off labels go
 * through the same caps helper as the text view.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.brivalor.R;
import com.brivalor.TritonApp;

public class TdToggleButton extends ToggleButton implements Skinnable, TdCheckable {
    private boolean mAllCaps;
    private boolean mBroadcasting;
    private boolean mFromUi;
    private com.brivalor.view.OnCheckedChangeListener mOnCheckedChangeListener;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdToggleButton(Context context) {
        this(context, null);
    }

    public TdToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public TdToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdTextView);
        mAllCaps = a.getBoolean(R.styleable.TdTextView_tdAllCaps, false);
        a.recycle();
        // The super constructor took the layout's on and off texts before the flag was read.
        if (mAllCaps) {
            // Re-setting each label runs it through the overrides below, now that the flag is
            // known. setChecked with the current state then refreshes the displayed label, and
            // because the state is unchanged, no listener fires.
            setTextOn(getTextOn());
            setTextOff(getTextOff());
            setChecked(isChecked());
        }

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

    @Override
    public void setTextOff(CharSequence text_off) {
        super.setTextOff(TdTextView.handleAllCaps(text_off, mAllCaps));
    }

    @Override
    public void setTextOn(CharSequence text_on) {
        super.setTextOn(TdTextView.handleAllCaps(text_on, mAllCaps));
    }

    //================================================================================================================//
    // Background management

    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }

    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }

    //================================================================================================================//
    // Text color management

    public ColorStateList getForegroundColors() {
        return super.getTextColors();
    }

    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }

    //================================================================================================================//

    @Override
    public boolean performClick() {
        // CompoundButton.performClick toggles through setChecked, so this flag marks that one call
        // as user-driven.
        mFromUi = true;
        return super.performClick();
    }

    public void setChecked(boolean checked) {
        // Uses the flag set by performClick; it is false for calls from code.
        setChecked(checked, mFromUi);
    }

    protected void setChecked(boolean checked, boolean fromUi) {
        // Notifies only on a real change, and before the superclass stores it, so isChecked()
        // inside the callback still returns the old state. If the listener calls setChecked
        // itself, mBroadcasting suppresses a nested notification, but the nested state change
        // still happens.
        if (isChecked() != checked && !mBroadcasting) {
            mBroadcasting = true;

            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
            }

            mBroadcasting = false;
        }

        // Cleared on every call, so a later setChecked from code reports fromUi as false.
        mFromUi = false;
        super.setChecked(checked);
    }

    public void setOnCheckedChangeListener(com.brivalor.view.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }
}
