/*
 * A LinearLayout that takes part in skinning. Each constructor builds a SkinnableViewDelegate for
 * the view and then, outside the layout editor, passes the view to the application's skin method.
 * The delegate is told when the view leaves the window, and it supplies the background resource
 * id. Foreground colour calls are accepted but ignored.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brivalor.TritonApp;

public class TdLinearLayout extends LinearLayout implements Skinnable {
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdLinearLayout(Context context) {
        this(context, null);
    }

    public TdLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The delegate gets a default style of 0, as this constructor receives none.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

        // Skinning runs only outside the layout editor; when isInEditMode() is true the cast to
        // the application class is not attempted.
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
        // View.setBackground exists only from API 16 (Jelly Bean), so older releases use the
        // deprecated setBackgroundDrawable, which has the same effect.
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

    // A layout has no foreground color
    public ColorStateList getForegroundColors() {
        return null;
    }

    public void setForegroundColor(ColorStateList colors) {
    }

    public void setForegroundColor(int color) {
    }


}
