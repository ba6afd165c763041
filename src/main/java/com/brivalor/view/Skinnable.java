/*
 * Background and foreground-color accessors that let SkinnableViewDelegate and TritonApp.skin
 * restyle a view and later restore it.
 */
package com.brivalor.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

public interface Skinnable
{
    Drawable getBackground();

    int getBackgroundResource();

    void setBackground(Drawable background);

    void setBackgroundColor(int color);

    ColorStateList getForegroundColors();

    void setForegroundColor(ColorStateList color);
}
