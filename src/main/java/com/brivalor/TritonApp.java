package com.brivalor;

import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.brivalor.util.ColorUtil;
import com.brivalor.view.Skinnable;

/**
 * Application object that provide several features.
 */
public abstract class TritonApp extends Application {

    // *** SKIN RELATED METHODS ***
    protected SparseIntArray mSkinColorMap;
    protected SparseArray<Drawable> mSkinDrawableMap;


    /**
     * Constructor.
     */
    public TritonApp() {
        // 4 is only an initial capacity, and the map grows as colors are added.
        mSkinColorMap = new SparseIntArray(4);
        mSkinDrawableMap = new SparseArray<Drawable>();
    }


    public void skin(final Skinnable view) {
        skinBackground(view);
        skinForeground(view);
    }


    /**
     * Get the stations entry color instead of the colors defined in the colors.xml file.
     */
    public int getSkinColor(int colorIn) {
        int color = colorIn;

        // If a color mapping for the selected station exist.
        int alphaMask = color & 0xFF000000;
        // Keys are stored without alpha, so lookups ignore the alpha value and restore it
        // afterwards. For example, 0x80FF0000 with a mapping 0xFF0000 to 0x00FF00 gives
        // 0x8000FF00. An unmapped color comes back unchanged.
        color = color & 0x00FFFFFF;
        color = mSkinColorMap.get(color, color);
        color |= alphaMask;

        return color;
    }


    /**
     * Get a drawable to skin the widget.
     *
     * Note: The drawable is returned as a new copy.
     */
    public Drawable getSkinDrawable(int drawableResId) {
        Drawable drawableOut;
        Drawable drawableSkin = mSkinDrawableMap.get(drawableResId);

        if (drawableSkin == null) {
            drawableOut = null;
        } else {
            // A drawable tracks per-view state and bounds, so each caller gets its own instance
            // from the constant state.
            drawableOut = drawableSkin.getConstantState().newDrawable();
        }

        return drawableOut;
    }


    /**
     * Update the skinning color settings.
     */
    protected void putSkinColor(int originalColor, int skinColor) {
        // Both alpha bytes are dropped. The caller's alpha is reapplied in getSkinColor.
        mSkinColorMap.put(originalColor & 0x00FFFFFF, (skinColor & 0x00FFFFFF));
    }


    /**
     * This method put a drawable inside the skin drawable map.
     */
    protected void putSkinDrawable(int originalDrawableResId, Drawable skinDrawable) {
        mSkinDrawableMap.put(originalDrawableResId, skinDrawable);
    }


    /**
     * Set the skin on a view's background drawable.
     */
    public void skinBackground(final Skinnable skinnableView) {
        if (skinnableView != null) {
            // Background drawable settings
            Drawable bkgDrawable = skinnableView.getBackground();

            // Solid color case
            if (bkgDrawable instanceof ColorDrawable) {
                // Get the solid color
                ColorDrawable solidColorDrawable = (ColorDrawable)bkgDrawable;
                int color = ColorUtil.getColor(solidColorDrawable);

                // Get the station's color and apply it
                int modifiedColor = getSkinColor(color);
                // The background is set only when the skin actually maps the color.
                if (color != modifiedColor)
                    skinnableView.setBackgroundColor(modifiedColor);
            }

            // Other case
            else {
                // Get a skin drawable
                int resId = skinnableView.getBackgroundResource();
                // 0 means the view has no background resource to look up.
                if (resId != 0) {
                    Drawable skinDrawable = getSkinDrawable(resId);
                    if (skinDrawable != null) {
                        skinnableView.setBackground(skinDrawable);
                    }
                }
            }
        }
    }


    public void skinForeground(final Skinnable skinnableView) {
        if (skinnableView != null) {
            // Foreground color
            ColorStateList colorStateList = skinnableView.getForegroundColors();
            if (colorStateList != null) {
                int[] colors = ColorUtil.getColors(colorStateList);
                boolean updated = false;
                int modifiedColors[] = new int[colors.length];

                // Check if the colors must me updated
                int idx = 0;
                for (int colorIn : colors) {
                    // modifiedColors keeps the same index order as colors, so it stays aligned
                    // with the states array built below.
                    modifiedColors[idx] = getSkinColor(colors[idx]);
                    if (modifiedColors[idx] != colorIn) {
                        updated = true;
                    }
                    idx++;
                }

                // If at least one color must be updated.
                if (updated) {
                    // A new ColorStateList is built only when at least one color changed.
                    int[][] states = ColorUtil.getStates(colorStateList);
                    ColorStateList modifiedColorStateList = new ColorStateList(states, modifiedColors);
                    skinnableView.setForegroundColor(modifiedColorStateList);
                }
            }
        }
    }


    public void setStationSkin(Bundle station) {
        if (station != null) {
            // Both maps are filled before the broadcast, so receivers skin from the new values. A
            // null station changes nothing and sends no broadcast.
            initStationSkinColors(station);
            initStationSkinDrawables(station);
            broadcastSkinUpdated();
        }
    }


    /**
     * Initialize the list of skinning colors.
     */
    protected abstract void initStationSkinColors(Bundle station);


    /**
     * Initialize the list of skinning drawables.
     */
    protected abstract void initStationSkinDrawables(Bundle station);


    private void broadcastSkinUpdated() {
        Intent intent = new Intent();
        intent.setAction("com.brivalor.TritonApp.action.SKIN_UPDATED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
