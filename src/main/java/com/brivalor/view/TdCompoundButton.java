/*
 * Extends the platform compound button with an all-caps text option, skinning through a
 * SkinnableViewDelegate and the application's skin call, and foreground colors that map to the
 * text colors. Check changes go to a custom listener that also learns whether the change came from
 * a click: performClick sets mFromUi, the platform click handling toggles the state, and
 * setChecked passes the flag on and clears it.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivalor.R;
import com.brivalor.TritonApp;

public class TdCompoundButton extends CompoundButton implements Skinnable, TdCheckable {

    private boolean mAllCaps;
    private boolean mBroadcasting;
    private boolean mFromUi;
    private com.brivalor.view.OnCheckedChangeListener mOnCheckedChangeListener;
    private SkinnableViewDelegate mSkinnableViewDelegate;


    public TdCompoundButton(Context context) {
        this(context, null);
    }


    public TdCompoundButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }


    public TdCompoundButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        // The all-caps flag comes from the TdTextView styleable, so this button and TdTextView
        // share the same attribute.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TdTextView);
        mAllCaps = attributes.getBoolean(R.styleable.TdTextView_tdAllCaps, false);
        attributes.recycle();
        // The super constructor set the layout's text before the flag was read.
        if (mAllCaps) {
            setText(getText());
        }

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defaultStyle);

        if(!isInEditMode())
        {
            // Skipped in the layout editor; at runtime the application context must be a
            // TritonApp, or Class.cast throws ClassCastException.
            TritonApp.class.cast(context.getApplicationContext()).skin(this);
        }
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }


    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Every text change, including the one made by the super constructor, passes through here
        // with the current flag.
        text = TdTextView.handleAllCaps(text, mAllCaps);
        super.setText(text, type);
    }


    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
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
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }


    @Override
    public ColorStateList getForegroundColors() {
        return super.getTextColors();
    }


    @Override
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }


    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }


    @Override
    public boolean performClick() {
        // setChecked reads this flag when the platform click handling toggles the state inside
        // super.performClick.
        mFromUi = true;
        return super.performClick();
    }


    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, mFromUi);
    }


    protected void setChecked(boolean checked, boolean fromUi) {
        // Example: an unchecked button is clicked, so checked is true and differs from the current
        // state, and the listener gets (this, true, true); a setChecked made from inside the
        // listener finds mBroadcasting set and notifies nobody.
        if ((isChecked() != checked) && !mBroadcasting) {
            mBroadcasting = true;

            if (mOnCheckedChangeListener != null) {
                // The listener runs before super.setChecked, so isChecked() still returns the old
                // state inside the callback.
                mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
            }

            mBroadcasting = false;
        }

        // Clearing the flag makes later programmatic calls report fromUi as false; the platform
        // state is set even when it did not change.
        mFromUi = false;
        super.setChecked(checked);
    }


    @Override
    public void setOnCheckedChangeListener(com.brivalor.view.OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }
}
