/*
 * A CheckedTextView with the same all-caps and skinning setup as TdButton, plus reporting of check
 * changes. performClick sets mFromUi for the length of a click, and setChecked reads and then
 * clears it. setChecked(boolean, boolean) notifies the listener before the state changes, and
 * mBroadcasting keeps a nested call from notifying again.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brivalor.R;
import com.brivalor.TritonApp;

/**
 * Customized CheckedTextView that can be skinned.
 */
public class TdCheckedTextView extends CheckedTextView implements Skinnable, TdCheckable
{
    private boolean mAllCaps;
    /**
     * True while the listener is being called; a setChecked call made during that time is applied
     * but not reported.
     */
    private boolean mBroadcasting;
    /**
     * Set during performClick and cleared by the next setChecked, which reports it as fromUi.
     */
    private boolean mFromUi;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdCheckedTextView(Context context)
    {
        this(context, null);
    }

    public TdCheckedTextView(Context context, AttributeSet attrs)
    {
        // Uses textViewStyle as the default style.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TdCheckedTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Get xml parameters
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdTextView);
        mAllCaps = a.getBoolean(R.styleable.TdTextView_tdAllCaps, false);
        a.recycle();
        // The super constructor set the layout's text before the flag was read.
        if (mAllCaps) {
            setText(getText());
        }

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        if (!isInEditMode()) {
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        // All-caps conversion is delegated to TdTextView.handleAllCaps together with this view's
        // flag.
        super.setText(TdTextView.handleAllCaps(text, mAllCaps), type);
    }

    // ------ Skin helper methods ------

    @Override
    public Drawable getBackground()
    {
        return super.getBackground();
    }

    @Override
    public int getBackgroundResource()
    {
        // The resource recorded by the delegate at construction, not the current one.
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(Drawable background)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        }
        else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
    }

    @Override
    public ColorStateList getForegroundColors()
    {
        return super.getTextColors();
    }

    @Override
    public void setForegroundColor(ColorStateList color)
    {
        super.setTextColor(color);
    }

    public void setForegroundColor(int color)
    {
        super.setTextColor(color);
    }

    @Override
    public boolean performClick()
    {
        // A click listener that then calls setChecked gets reported with fromUi true; the flag
        // ends with the click, so a later setChecked made by code is not.
        mFromUi = true;
        boolean handled = super.performClick();
        mFromUi = false;
        return handled;
    }

    @Override
    public void setChecked(boolean checked)
    {
        // A call made by code outside a click gets fromUi false, because mFromUi is false except
        // during performClick.
        setChecked(checked, mFromUi);
    }

    protected void setChecked(boolean checked, boolean fromUi)
    {
        // Compares against the state before the change. The listener runs before super.setChecked,
        // so isChecked() inside the callback still returns the old value.
        if (isChecked() != checked) {  // Avoid looping checkedChanged events.
            if (!mBroadcasting) {
                mBroadcasting = true;

                if (mOnCheckedChangeListener != null) {
                    // Example: on a change from false to true, if the listener calls
                    // setChecked(false), that nested call sees no change, skips reporting and sets
                    // false. The outer call then sets true, so the outer value wins.
                    mOnCheckedChangeListener.onCheckedChanged(this, checked, fromUi);
                }

                mBroadcasting = false;
            }
        }

        // Cleared on every call, whether the state changed or not, so only one setChecked per
        // click is reported as fromUi.
        mFromUi = false;
        super.setChecked(checked);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
    {
        mOnCheckedChangeListener = listener;
    }
}
