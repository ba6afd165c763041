/*
 * Makes a TdImageView focusable, and gives it the platform image button style as its default style
 * when inflated.
 */
package com.brivalor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Focusable image button built on TdImageView
 */
public class TdImageButton extends TdImageView
{
    public TdImageButton(Context context) {
        this(context, null);
    }


    public TdImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }


    public TdImageButton(Context context, AttributeSet attrs, int defStyle)  {
        super(context, attrs, defStyle);
        setFocusable(true);
    }
}
