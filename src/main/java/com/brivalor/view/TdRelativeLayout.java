/*
 * A RelativeLayout hooked into skinning in the same way as the linear layout. A
 * SkinnableViewDelegate is built in the constructor, and the view is passed to the application's
 * skin method outside the layout editor. The delegate is notified on detach and asked for the
 * background resource id. Foreground colour setters do nothing.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brivalor.TritonApp;

public class TdRelativeLayout extends RelativeLayout implements Skinnable {
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdRelativeLayout(Context context) {
        this(context, null);
    }

    public TdRelativeLayout(Context context, AttributeSet attrs) {
        // No default style attribute is used, so 0 goes to both the superclass and the delegate.
        this(context, attrs, 0);
    }

    public TdRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        // Skipped in the layout editor, where isInEditMode() is true and the application cast is
        // not attempted.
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
        // Below API 16 View.setBackground does not exist, hence the deprecated call.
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
