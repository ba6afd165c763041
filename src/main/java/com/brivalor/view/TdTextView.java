/*
 * A text view that can force its text to upper case and takes part in skinning. A tdAllCaps
 * attribute sets a flag that the setText override consults, passing all text through
 * handleAllCaps. The toggle button reuses that same static helper. Here the foreground colour
 * means the text colours.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivalor.R;
import com.brivalor.TritonApp;

import java.util.Locale;

public class TdTextView extends TextView implements Skinnable {
    private boolean mAllCaps;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdTextView(Context context) {
        this(context, null);
    }

    public TdTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TdTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The super() call has already run setText for XML text while mAllCaps was still false,
        // so that text is set again.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdTextView);
        // Defaults to false, so text stays as written unless the layout asks for caps.
        mAllCaps = a.getBoolean(R.styleable.TdTextView_tdAllCaps, false);
        a.recycle();
        // The re-set is needed only when the flag is on; otherwise the text set during super() is
        // already correct.
        if (mAllCaps) {
            setText(getText());
        }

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

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's setText(CharSequence) forwards to this overload, so text set from code and
        // the constructor's re-set both pass through the caps conversion.
        super.setText(handleAllCaps(text, mAllCaps), type);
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
        // Returns the full state list; callers that need a single colour read its default.
        return super.getTextColors();
    }

    public void setForegroundColor(ColorStateList colors) {
        super.setTextColor(colors);
    }

    public void setForegroundColor(int color) {
        super.setTextColor(color);
    }

    //================================================================================================================//
    // Helper methods

    static CharSequence handleAllCaps(CharSequence text, boolean allCaps) {
        // Null text and a false flag return the input unchanged. Otherwise the text becomes a
        // plain String, dropping any spans, and is uppercased with the device's default locale.
        // For example, "Save" becomes "SAVE", and under a Turkish locale "i" maps to a dotted
        // capital I.
        if (allCaps && (text != null)) {
            return text.toString().toUpperCase(Locale.getDefault());
        } else {
            return text;
        }
    }
}
