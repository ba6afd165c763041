package com.brivalor.util;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * ColorUtil contains tools for manipulating colors.
 */
public abstract class ColorUtil {

    private static final String TAG = ColorUtil.class.getSimpleName();

    /**
     * Convert and/or validate a color string.
     * Supported color format are : #RRGGBB, #AARRGGBB, 0xRRGGBB, 0xAARRGGBB
     * @param colorStr Color string
     * @return Color int
     * @throws IllegalArgumentException if the color is invalid
     */
    public static int parseColor(String colorStr) throws IllegalArgumentException {
        // Uppercases the string and turns any "0X" into "#". For example, "0xff336699" becomes
        // "#FF336699". A null string throws NullPointerException.
        colorStr = colorStr.toUpperCase(Locale.ENGLISH).replace("0X", "#");
        return Color.parseColor(colorStr);
    }


    /**
     * Get color luminance.
     * Returns a value between 0 and 255 where dark colors have a lower luminance value.
     * @param color Color to be tested.
     * @return Color luminance.
     */
    public static int getLuminance(int color) {
        // The weights sum to 1, so the result stays within 0 to 255. Alpha is ignored. Pure red
        // gives 76 and pure green gives 150.
        return (int) (Color.red(color) * 0.3f + Color.green(color) * 0.59f + Color.blue(color) * 0.11f);
    }


    /**
     * Check if a color is considered as dark.
     * @param color Color to be tested.
     * @return True if a color is dark (luminance <= 186).
     */
    public static boolean isDark(int color) {
        return !isLight(color);
    }


    /**
     * Check if a color is considered as light.
     * @param color Color to be tested.
     * @return True if a color is light (luminance > 186).
     */
    public static boolean isLight(int color) {
        // At the 186 threshold, pure green (150) counts as dark and pure yellow (226) counts as
        // light.
        return getLuminance(color) > 186;
    }


    /**
     * If a color is dark, this method lighten it. If a color is light, this method darken it.
     * @param color Color to be tested.
     * @param step A percentage (0 to 1.0). The amount of lightening/darkening to apply.
     * @return Modified color.
     */
    public static int lightenDarkDarkenLight(int color, float step) {
        // The sign of step is discarded. Dark colors always get lighter and light colors always
        // get darker.
        step = Math.abs(step);
        return lighten(color, isDark(color) ? step : -step);
    }


    /**
     * Lighten a color.
     * @param color Color to be tested.
     * @param step A percentage (-1.0 to 1.0). The amount of lightening/darkening to apply.
     * @return Modified color.
     */
    public static int lighten(int color, float step) {
        float[] hsl = new float[3];
        argbToHsl(color, hsl);
        // step is added to lightness as an absolute amount, then clamped to 0 to 1. For example,
        // lightness 0.9 with step 0.2 becomes 1.0, which is white.
        hsl[2] += step;

        if (hsl[2] < 0.0f) {
            hsl[2] = 0.0f;
        } else if (hsl[2] > 1.0f) {
            hsl[2] = 1.0f;
        }

        // Alpha is carried over separately, because argbToHsl drops it.
        return hslToArgb(hsl, Color.alpha(color));
    }


    /**
     * float[0] : Hue, float[1] : Saturation, float[2] : Lightness.
     */
    public static void argbToHsl(int rgb, float[] hsl) {

        final float r = ((0x00FF0000 & rgb) >> 16) / 255.0f;
        final float g = ((0x0000FF00 & rgb) >> 8) / 255.0f;
        final float b = (0x000000FF & rgb) / 255.0f;

        final float max = Math.max(Math.max(r, g), b);
        final float min = Math.min(Math.min(r, g), b);
        final float c = max - min;

        float h_ = 0;
        // Grays have no chroma, so both hue and saturation are 0.
        if (c == 0) {
            h_ = 0;
        } else if (max == r) {
            h_ = (g - b) / c;
            if (h_ < 0) {
                // Wraps a negative hue so that H stays in [0, 360).
                h_ = h_ + 6;
            }
        } else if (max == g) {
            h_ = ((b - r) / c) + 2;
        } else if (max == b) {
            h_ = ((r - g) / c) + 4;
        }

        final float h = 60.0f * h_;
        final float l = (max + min) * 0.5f;
        float s;
        if (c == 0) {
            s = 0;
        } else {
            // When c is not 0, max is greater than min, so l is strictly between 0 and 1 and the
            // divisor is never 0.
            s = c / (1 - Math.abs((2 * l) - 1));
        }

        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }


    /**
     * Expects hue in [0, 360), saturation and lightness in [0, 1], and a in 0 to 255. Values
     * outside these ranges spill into the neighbouring channel bits when packed.
     */
    public static int hslToArgb(float[] hsl, int a) { // Hue, saturation, lightness to RGB color.

        final float h = hsl[0], s = hsl[1], l = hsl[2];
        final float c = (1 - Math.abs((2 * l) - 1)) * s;
        final float h_ = h / 60.0f;
        float h_mod2 = h_;
        // Reduces h_ in [0, 6) to h_ mod 2 for the intermediate value x.
        if (h_mod2 >= 4) {
            h_mod2 -= 4;
        } else if (h_mod2 >= 2) {
            h_mod2 -= 2;
        }
        final float x = c * (1 - Math.abs(h_mod2 - 1));

        float r_, g_, b_;
        if (h_ < 1) {
            r_ = c;
            g_ = x;
            b_ = 0;
        } else if (h_ < 2) {
            r_ = x;
            g_ = c;
            b_ = 0;
        } else if (h_ < 3) {
            r_ = 0;
            g_ = c;
            b_ = x;
        } else if (h_ < 4) {
            r_ = 0;
            g_ = x;
            b_ = c;
        } else if (h_ < 5) {
            r_ = x;
            g_ = 0;
            b_ = c;
        } else {
            r_ = c;
            g_ = 0;
            b_ = x;
        }

        final float m = l - (0.5f * c);
        // Adding 0.5 before the cast rounds to the nearest integer.
        final int r = (int) ((r_ + m) * 255 + 0.5f);
        final int g = (int) ((g_ + m) * 255 + 0.5f);
        final int b = (int) ((b_ + m) * 255 + 0.5f);

        // For example, a=255, r=51, g=102, b=153 gives 0xFF336699.
        return (a << 24) | (r << 16) | (g << 8) | (b);
    }


    /**
     * Get the states array from a ColorStateList. Uses reflection to access private member.
     * @param colorStateList ColorStateList
     * @return States spec
     */
    public static int[][] getStates(ColorStateList colorStateList) {
        int[][] states = null;
        try {
            // Reads a private field by name. If the lookup fails, null is returned after
            // Assert.fail.
            Field f = ColorStateList.class.getDeclaredField("mStateSpecs"); // Using reflection to access the private member
            f.setAccessible(true);
            states = (int[][]) f.get(colorStateList);
            f.setAccessible(false);
        } catch (Exception e) {
            Assert.fail(TAG, e);
        }
        return states;
    }


    /**
     * Get the colors array from a ColorStateList. Uses reflection to access private member.
     * @param colorStateList ColorStateList
     * @return Color int array
     */
    public static int[] getColors(ColorStateList colorStateList) {
        int[] colors = null;
        try {
            Field f = ColorStateList.class.getDeclaredField("mColors");
            f.setAccessible(true);
            colors = (int[]) f.get(colorStateList);
            f.setAccessible(false);
        } catch (Exception e) {
            Assert.fail(e);
        }
        return colors;
    }


    /**
     * Get color int from a ColorDrawable.
     *
     * @param colorDrawable ColorDrawable
     * @return Color int
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static int getColor(ColorDrawable colorDrawable) {

        Assert.assertNotNull(colorDrawable);

        int colorInt;
        // API 11 and later have a public getter. Older levels read mState.mUseColor by reflection,
        // and fall back to 0 on failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // Api level 11
            colorInt = colorDrawable.getColor();
        } else {
            try {
                Field fieldState = ColorDrawable.class.getDeclaredField("mState");
                fieldState.setAccessible(true);
                Object objectState = fieldState.get(colorDrawable);

                Field fieldUseColor = objectState.getClass().getDeclaredField("mUseColor");
                fieldUseColor.setAccessible(true);
                colorInt = (Integer) fieldUseColor.get(objectState);
                fieldUseColor.setAccessible(false);
                fieldState.setAccessible(false);
            } catch (Exception e) {
                Assert.fail(e);
                colorInt = 0;
            }
        }

        return colorInt;
    }

}
