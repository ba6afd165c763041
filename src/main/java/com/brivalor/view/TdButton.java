/*
 * A Button that can upper-case all text set on it and takes part in app skinning. The constructor
 * reads the tdAllCaps flag, re-applies the initial text, creates a SkinnableViewDelegate to record
 * the unskinned look, and only then skins itself, so the delegate records colors from before
 * skinning. The Skinnable methods treat text colors as the foreground colors.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.brivalor.R;
import com.brivalor.TritonApp;

import java.util.Locale;

/**
 * Customized button that can be skinned.
 */
public class TdButton extends Button implements Skinnable
{
    private boolean mAllCaps;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdButton(Context context)
    {
        this(context, null);
    }

    public TdButton(Context context, AttributeSet attrs)
    {
        // Passes buttonStyle as the default style, so instances without their own style still look
        // like platform buttons.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TdButton(Context context, AttributeSet attrs, int defStyle)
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

        // Skipped in the layout editor preview, where isInEditMode() is true.
        if (!isInEditMode()) {
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Unregisters the skin receiver; after this the delegate holds no reference to the view.
        mSkinnableViewDelegate.onViewDetachedFromWindow();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        CharSequence modifiedStr = text;

        if (mAllCaps && modifiedStr != null) {
            // Also reached through setText(CharSequence), which routes to this overload.
            // toString() drops any spans; for example, "Play" becomes "PLAY".
            modifiedStr = modifiedStr.toString().toUpperCase(Locale.getDefault());
        }

        super.setText(modifiedStr, type);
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
        // Returns the resource recorded at construction, not the current background.
        return mSkinnableViewDelegate.getBackgroundResource();
    }

    @Override
    public void setBackground(Drawable background)
    {
        // View.setBackground exists only from JELLY_BEAN (API 16), so older versions use
        // setBackgroundDrawable.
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

}
