/*
 * A FrameLayout that takes part in skinning: it builds a SkinnableViewDelegate, hands itself to
 * the application's skin call, reports its background resource through the delegate, and tells the
 * delegate when it leaves the window. Foreground colors are not supported, so the getter returns
 * null and both setters do nothing.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brivalor.TritonApp;

/**
 * Skinnable FrameLayout
 */
public class TdFrameLayout extends FrameLayout implements Skinnable
{
    private SkinnableViewDelegate mSkinnableViewDelegate;


    public TdFrameLayout(Context context) {
        this(context, null);
    }


    public TdFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @SuppressWarnings("deprecation")
    public TdFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The delegate must exist before skin(this), because getBackgroundResource and
        // onDetachedFromWindow both use it.
        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        if(!isInEditMode())
        {
            TritonApp.class.cast(context.getApplicationContext()).skin(this);
        }
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSkinnableViewDelegate.onViewDetachedFromWindow();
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
        // setBackground only exists from Jelly Bean on, so older platforms fall back to the
        // deprecated setBackgroundDrawable.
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
        // A null result tells callers that this layout has no foreground colors to skin.
        return null;
    }


    @Override
    public void setForegroundColor(ColorStateList colors) {
        // Not supported
    }


    public void setForegroundColor(int color) {
        // Not supported
    }
}
