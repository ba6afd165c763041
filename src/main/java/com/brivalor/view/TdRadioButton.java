/*
 * A radio button that takes part in skinning. The constructor builds a SkinnableViewDelegate with
 * the same default style the button was inflated with, then, outside the layout editor, hands the
 * view to the application's skin method. The foreground colour of the Skinnable contract maps to
 * the button's text colours. The delegate supplies the background resource id and is told when the
 * view detaches.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.brivalor.TritonApp;

public class TdRadioButton extends RadioButton implements Skinnable {
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdRadioButton(Context context) {
        this(context, null);
    }

    public TdRadioButton(Context context, AttributeSet attrs) {
        // Falls back to the platform radio button style, so a button declared in XML without a
        // style still gets the standard radio button look.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public TdRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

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
        // View.setBackground was added in API 16, so earlier releases use the deprecated
        // setBackgroundDrawable.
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

    /**
     * A state list keeps separate colours per state, such as pressed or checked; the int overload
     * below sets one colour for all states.
     */
    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }
}
