/*
 * Builds the station-specific look of the app from a station Bundle. initStationSkinColors reads
 * the primary and secondary colors and derives opaque, translucent, foreground and three-step
 * gradient variants into fields. It registers the foreground and gradient-end colors against
 * default resource colors with putSkinColor. initStationSkinDrawables then builds color fills,
 * stroked layers and state selectors from those fields and stores each with putSkinDrawable. The
 * drawable methods read the color fields, so they rely on initStationSkinColors having run first;
 * with a null station the fields keep their default of 0, which is fully transparent.
 */
package com.brivalor.stdapp;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import com.brivalor.TritonApp;
import com.brivalor.util.ColorUtil;
import com.brivalor.util.ResourcesUtil;

/**
 * Applies the station's colors to the app's skin colors and drawables.
 */
@SuppressLint("InlinedApi")
public class StdApp extends TritonApp {

    /**
     * State specs for the StateListDrawables below; a spec matches a view when every listed state
     * is set, and STATE_DISABLED, being empty, matches any view.
     */
    private static final int[] STATE_ENABLED = new int[] { android.R.attr.state_enabled };
    private static final int[] STATE_ENABLED_ACTIVATED = new int[] { android.R.attr.state_enabled, android.R.attr.state_activated };
    private static final int[] STATE_ENABLED_CHECKED = new int[] { android.R.attr.state_enabled, android.R.attr.state_checked };
    private static final int[] STATE_ENABLED_FOCUSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
    private static final int[] STATE_ENABLED_FOCUSED_ACTIVATED = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_activated };
    private static final int[] STATE_ENABLED_FOCUSED_CHECKED = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_checked };
    private static final int[] STATE_ENABLED_FOCUSED_PRESSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_pressed };
    private static final int[] STATE_ENABLED_PRESSED = new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed };
    private static final int[] STATE_DISABLED = new int[] {};
    private static final int[] STATE_DISABLED_FOCUSED = new int[] { android.R.attr.state_focused };

    private int mPrimaryColor;
    private int mPrimaryColorDisabled;
    private int mPrimaryColorForeground;
    /**
     * Three entries: index 0 is the base lightened by 0.1, index 1 the base primary color, index 2
     * the base lightened by -0.1; passed straight to a top-to-bottom GradientDrawable.
     */
    private int mPrimaryColorGradient[] = new int[3];
    private int mSecondaryColor;
    private int mSecondaryColorForeground;
    private int mSecondaryColorOverlay; // Translucent secondary color
    private int mSecondaryColorGradient[] = new int[3];


    @Override
    protected void initStationSkinColors(Bundle station) {
        if (station != null) {
            Resources res = getResources();
            // Alpha is masked off so these defaults mix with the station RGB values the same way;
            // each final color gets its own alpha later.
            int foregroundDarkRgb = res.getColor(R.color.stdapp_bright_foreground_dark) & 0x00FFFFFF;
            int foregroundLightRgb = res.getColor(R.color.stdapp_bright_foreground_light) & 0x00FFFFFF;

            // Primary color
            int primaryRgb = station.getInt("PrimaryColor") & 0x00FFFFFF;
            // A missing key returns -1, which picks the light or dark default foreground by
            // ColorUtil.isDark on the primary color; a stored value of -1 (0xFFFFFFFF) is handled
            // the same way as a missing key.
            int primaryRgbForeground = station.getInt("PrimaryForegroundColor", -1);
            if (primaryRgbForeground == -1)
                primaryRgbForeground = ColorUtil.isDark(primaryRgb) ? foregroundDarkRgb : foregroundLightRgb;
            else
                primaryRgbForeground &= 0x00FFFFFF;

            // Secondary color
            int secondaryRgb = station.getInt("SecondaryColor") & 0x00FFFFFF;
            // Same -1 rule as the primary foreground; a missing SecondaryColor key reads as 0, so
            // the secondary RGB becomes black.
            int secondaryRgbForeground = station.getInt("SecondaryForegroundColor", -1);
            if (secondaryRgbForeground == -1)
                secondaryRgbForeground = ColorUtil.isDark(secondaryRgb) ? foregroundDarkRgb : foregroundLightRgb;
            else
                secondaryRgbForeground &= 0x00FFFFFF;

            //
            // Primary skin colors
            //
            mPrimaryColor = 0xFF000000 | primaryRgb;
            // Alpha 0x2C is 44 of 255, about 17% opacity; e.g. primary RGB 0x1A4080 gives
            // 0x2C1A4080 for the disabled fill.
            mPrimaryColorDisabled = 0x2C000000 | primaryRgb;
            mPrimaryColorForeground = 0xFF000000 | primaryRgbForeground;
            mPrimaryColorGradient[1] = mPrimaryColor;
            // Lightening by 0.1 and -0.1 gives the two gradient ends around the base color, which
            // stays in the middle slot.
            mPrimaryColorGradient[0] = ColorUtil.lighten(mPrimaryColorGradient[1], 0.1f);
            mPrimaryColorGradient[2] = ColorUtil.lighten(mPrimaryColorGradient[1], -0.1f);


            //
            // Secondary skin colors
            //
            mSecondaryColor = 0xFF000000 | secondaryRgb;
            // Uses the same 0x2C alpha as the disabled primary, so pressed and focused overlays
            // let the content beneath show through.
            mSecondaryColorOverlay = 0x2C000000 | secondaryRgb;
            mSecondaryColorForeground = 0xFF000000 | secondaryRgbForeground;
            mSecondaryColorGradient[1] = mSecondaryColor;
            mSecondaryColorGradient[0] = ColorUtil.lighten(mSecondaryColorGradient[1], 0.1f);
            mSecondaryColorGradient[2] = ColorUtil.lighten(mSecondaryColorGradient[1], -0.1f);

            // Map the default skin colors to the station colors
            putSkinColor(res.getColor(R.color.stdapp_station_primary), mPrimaryColor);
            // Only the two gradient ends are registered for each color; the middle gradient entry
            // is the plain station color registered just before.
            putSkinColor(res.getColor(R.color.stdapp_station_primary_foreground), mPrimaryColorForeground);
            putSkinColor(res.getColor(R.color.stdapp_station_primary_gradient_start), mPrimaryColorGradient[0]);
            putSkinColor(res.getColor(R.color.stdapp_station_primary_gradient_end), mPrimaryColorGradient[2]);

            putSkinColor(res.getColor(R.color.stdapp_station_secondary), mSecondaryColor);
            putSkinColor(res.getColor(R.color.stdapp_station_secondary_foreground), mSecondaryColorForeground);
            putSkinColor(res.getColor(R.color.stdapp_station_secondary_gradient_start), mSecondaryColorGradient[0]);
            putSkinColor(res.getColor(R.color.stdapp_station_secondary_gradient_end), mSecondaryColorGradient[2]);
        }
    }


    @Override
    protected void initStationSkinDrawables(Bundle station) {
        // The frame tint depends only on mSecondaryColor, so its place in this sequence does not
        // matter.
        initSkin_stdapp_frame_station_secondary();

        // These six build the base drawables straight from the color fields; the calls after them
        // look the base drawables up with getSkinDrawable, so they must be stored first.
        initSkin_stdapp_btn_state_disabled_station();
        initSkin_stdapp_btn_state_focused();
        initSkin_stdapp_btn_state_normal_station();
        initSkin_stdapp_btn_state_pressed();
        initSkin_stdapp_btn_state_pressed_overlay();
        initSkin_stdapp_gradient_station_primary();

        // Depend on the drawables above
        initSkin_stdapp_btn_state_disabled_focused_station();
        initSkin_stdapp_btn_state_focused_overlay();
        initSkin_stdapp_btn_state_focused_station();
        initSkin_stdapp_btn_state_pressed_focused();

        // The selectors look up both the base and the layered state drawables, so they come last.
        initSkin_stdapp_btn_selector_checkable_station();
        initSkin_stdapp_btn_selector_checkable_station_overlay();
        initSkin_stdapp_btn_selector_checkable_station_transparent();
        initSkin_stdapp_btn_selector_focused_only();
        initSkin_stdapp_btn_selector_station();
        initSkin_stdapp_btn_selector_station_transparent();
    }


    private void initSkin_stdapp_frame_station_secondary() {
        // SRC_ATOP paints mSecondaryColor over the resource's pixels while keeping their alpha, so
        // the frame's shape stays and only its color changes.
        Drawable d = getResources().getDrawable(R.drawable.stdapp_frame_station_secondary);
        d.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_ATOP);
        putSkinDrawable(R.drawable.stdapp_frame_station_secondary, d);
    }


    private void initSkin_stdapp_btn_state_disabled_station() {
        Drawable d = new ColorDrawable(mPrimaryColorDisabled);
        putSkinDrawable(R.drawable.stdapp_btn_state_disabled_station, d);
    }


    private void initSkin_stdapp_btn_state_focused() {

        // Draws a stroke around a view:
        //  - 4dip with opposite color
        //  - 3dip with solid color
        //  - 1dip with opposite color
        Drawable[] layers = new Drawable[3];

        // Each layer is a transparent-filled GradientDrawable with only a stroke; LayerDrawable
        // draws layers[0] first, so each narrower stroke is painted over the wider one before it.
        GradientDrawable d0 = new GradientDrawable();
        d0.setColor(Color.TRANSPARENT);
        // Widths are given in dip and converted with ResourcesUtil.densityPixelsToPixels so the
        // ring keeps its size across screen densities.
        int strokeWidth0 = ResourcesUtil.densityPixelsToPixels(this, 4);
        d0.setStroke(strokeWidth0, mSecondaryColor);  // Opposite color
        layers[0] = d0;

        GradientDrawable d1 = new GradientDrawable();
        d1.setColor(Color.TRANSPARENT);
        int strokeWidth1 = ResourcesUtil.densityPixelsToPixels(this, 3);
        d1.setStroke(strokeWidth1, mPrimaryColor);
        layers[1] = d1;

        GradientDrawable d2 = new GradientDrawable();
        d2.setColor(Color.TRANSPARENT);
        int strokeWidth2 = ResourcesUtil.densityPixelsToPixels(this, 1);
        d2.setStroke(strokeWidth2, mSecondaryColor);
        layers[2] = d2;

        putSkinDrawable(R.drawable.stdapp_btn_state_focused, new LayerDrawable(layers));
    }


    private void initSkin_stdapp_btn_state_normal_station() {
        Drawable d = new ColorDrawable(mPrimaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_normal_station, d);
    }


    private void initSkin_stdapp_btn_state_pressed() {
        Drawable d = new ColorDrawable(mSecondaryColor);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed, d);
    }


    private void initSkin_stdapp_btn_state_pressed_overlay() {
        Drawable d = new ColorDrawable(mSecondaryColorOverlay);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay, d);
    }


    private void initSkin_stdapp_gradient_station_primary() {
        Drawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, mPrimaryColorGradient);
        putSkinDrawable(R.drawable.stdapp_gradient_station_primary, d);
    }


    private void initSkin_stdapp_btn_state_disabled_focused_station() {
        Drawable[] layers = new Drawable[2];
        // The translucent disabled fill goes under the focus ring from stdapp_btn_state_focused,
        // so a disabled focused button still shows the ring.
        layers[0] = new ColorDrawable(mPrimaryColorDisabled);
        layers[1] = getSkinDrawable(R.drawable.stdapp_btn_state_focused);
        putSkinDrawable(R.drawable.stdapp_btn_state_disabled_focused_station, new LayerDrawable(layers));
    }


    private void initSkin_stdapp_btn_state_focused_overlay() {
        Drawable[] layers = new Drawable[2];
        // Translucent secondary fill under the same focus ring, for views whose content must stay
        // visible when pressed or focused.
        layers[0] = new ColorDrawable(mSecondaryColorOverlay);
        layers[1] = getSkinDrawable(R.drawable.stdapp_btn_state_focused);
        putSkinDrawable(R.drawable.stdapp_btn_state_focused_overlay, new LayerDrawable(layers));
    }


    private void initSkin_stdapp_btn_state_focused_station() {
        Drawable[] layers = new Drawable[2];
        // Opaque primary fill with the focus ring on top; used for the enabled focused state of
        // the station selectors.
        layers[0] = new ColorDrawable(mPrimaryColor);
        layers[1] = getSkinDrawable(R.drawable.stdapp_btn_state_focused);
        putSkinDrawable(R.drawable.stdapp_btn_state_focused_station, new LayerDrawable(layers));
    }


    private void initSkin_stdapp_btn_state_pressed_focused() {
        Drawable[] layers = new Drawable[2];
        // Opaque secondary fill with the focus ring on top, shown when a view is pressed or
        // activated or checked while focused.
        layers[0] = new ColorDrawable(mSecondaryColor);
        layers[1] = getSkinDrawable(R.drawable.stdapp_btn_state_focused);
        putSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused, new LayerDrawable(layers));
    }


    private void initSkin_stdapp_btn_selector_checkable_station() {
        StateListDrawable d = new StateListDrawable();

        // Order matters: the first matching state is used
        d.addState(STATE_ENABLED_FOCUSED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_FOCUSED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        d.addState(STATE_ENABLED_FOCUSED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        d.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused_station));
        d.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        // Disabled specs sit last: any enabled view is caught above by STATE_ENABLED, so these two
        // only see disabled views, and the empty spec catches all that remain.
        d.addState(STATE_DISABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_focused_station));
        d.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));

        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station, d);
    }


    private void initSkin_stdapp_btn_selector_checkable_station_overlay() {
        StateListDrawable d = new StateListDrawable();

        // Order matters: the first matching state is used
        d.addState(STATE_ENABLED_FOCUSED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused_overlay));
        d.addState(STATE_ENABLED_FOCUSED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_focused_overlay));
        d.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused));
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));
        d.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_overlay));

        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_overlay, d);
    }


    private void initSkin_stdapp_btn_selector_checkable_station_transparent() {
        StateListDrawable d = new StateListDrawable();

        // Order matters: the first matching state is used
        d.addState(STATE_ENABLED_FOCUSED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_FOCUSED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        d.addState(STATE_ENABLED_FOCUSED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        d.addState(STATE_ENABLED_ACTIVATED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_CHECKED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused));

        putSkinDrawable(R.drawable.stdapp_btn_selector_checkable_station_transparent, d);
    }


    private void initSkin_stdapp_btn_selector_focused_only() {
        StateListDrawable d = new StateListDrawable();
        // Only enabled focused views get the ring; every other state matches nothing and draws no
        // drawable.
        d.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused));

        putSkinDrawable(R.drawable.stdapp_btn_selector_focused_only, d);
    }


    private void initSkin_stdapp_btn_selector_station() {
        StateListDrawable d = new StateListDrawable();

        // Order matters: the first matching state is used
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        d.addState(STATE_ENABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused_station));
        d.addState(STATE_ENABLED, getSkinDrawable(R.drawable.stdapp_btn_state_normal_station));
        d.addState(STATE_DISABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_focused_station));
        d.addState(STATE_DISABLED, getSkinDrawable(R.drawable.stdapp_btn_state_disabled_station));

        putSkinDrawable(R.drawable.stdapp_btn_selector_station, d);
    }


    private void initSkin_stdapp_btn_selector_station_transparent() {
        StateListDrawable d = new StateListDrawable();

        // Order matters: the first matching state is used
        d.addState(STATE_ENABLED_FOCUSED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed_focused));
        d.addState(STATE_ENABLED_PRESSED, getSkinDrawable(R.drawable.stdapp_btn_state_pressed));
        // STATE_DISABLED_FOCUSED holds only state_focused, so it also catches enabled focused
        // views that are not pressed and draws the plain ring; unfocused, unpressed views draw
        // nothing.
        d.addState(STATE_DISABLED_FOCUSED, getSkinDrawable(R.drawable.stdapp_btn_state_focused));

        putSkinDrawable(R.drawable.stdapp_btn_selector_station_transparent, d);
    }

}
