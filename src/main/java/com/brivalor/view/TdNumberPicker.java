/*
 * A number picker whose selection divider and pressed-button highlight are recoloured by the skin.
 * The constructor reads the pressed colour and divider height from the style, builds a stroked
 * rectangle drawable as the divider, and registers for skinning. Only setForegroundColor applies
 * the colour: it rebuilds the pressed drawable and writes both drawables into the parent picker's
 * private fields by reflection. Until it is called, the library's own drawables stay in use.
 * getForegroundColors reports the same single colour back.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brivalor.R;
import com.brivalor.TritonApp;

import java.lang.reflect.Field;

import net.simonvt.numberpicker.NumberPicker;

public class TdNumberPicker extends NumberPicker implements Skinnable {
    private Drawable mSelectionDivider;
    private int mSelectionDividerHeight;
    private int mVirtualButtonPressedColor;
    private Drawable mVirtualButtonPressedDrawable;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdNumberPicker(Context context) {
        this(context, null);
    }

    public TdNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.numberPickerStyle);
    }

    public TdNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reads the picker's own attribute set with the given default style, so theme-level picker
        // styles also supply these values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker, defStyle, 0);
        if (a != null) {
            //noinspection ResourceType
            mVirtualButtonPressedColor = a.getColor(R.styleable.NumberPicker_virtualButtonPressedDrawable, 0);
            // Divider thickness in pixels, 1 when the style gives none; used below as the stroke
            // width.
            mSelectionDividerHeight = a.getDimensionPixelSize(R.styleable.NumberPicker_selectionDividerHeight, 1);

            a.recycle();
        }

        mSelectionDivider = new ShapeDrawable(new RectShape());
        ((ShapeDrawable) mSelectionDivider).getPaint().setStrokeWidth(mSelectionDividerHeight);
        ((ShapeDrawable) mSelectionDivider).getPaint().setStyle(Paint.Style.STROKE);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

        if (!isInEditMode()) {
            ((TritonApp) context.getApplicationContext()).skin(this);
        }
    }


    // Pushes the custom divider and pressed drawables into the parent's private fields
    private void internalUpdateCustomParams() {
        ((ShapeDrawable) mSelectionDivider).getPaint().setColor(mVirtualButtonPressedColor);
        mVirtualButtonPressedDrawable = new ColorDrawable(mVirtualButtonPressedColor);

        boolean selectionDividerSet = false;
        boolean virtualButtonPressedDrawableSet = false;

        // Walks the library class's declared fields, not this subclass's, because the targets are
        // private to NumberPicker. Each name is handled once, and the loop stops as soon as both
        // fields are written.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider") && !selectionDividerSet) {
                pf.setAccessible(true);

                try {
                    // A failed write is swallowed, so the picker silently keeps its previous
                    // drawable; the flag is still set, so the field is not retried.
                    pf.set(this, mSelectionDivider);
                } catch (Exception e) {
                }

                selectionDividerSet = true;

            } else if (pf.getName().equals("mVirtualButtonPressedDrawable") && !virtualButtonPressedDrawableSet) {
                pf.setAccessible(true);

                try {
                    pf.set(this, mVirtualButtonPressedDrawable);
                } catch (Exception e) {
                }

                virtualButtonPressedDrawableSet = true;
            }

            if (selectionDividerSet && virtualButtonPressedDrawableSet) {
                break;
            }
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

    public ColorStateList getForegroundColors() {
        // Wraps the single pressed colour, so every state reports the same colour.
        return ColorStateList.valueOf(mVirtualButtonPressedColor);
    }

    public void setForegroundColor(ColorStateList colors) {
        // Only the list's default colour is used, so colors must not be null.
        setForegroundColor(colors.getDefaultColor());
    }

    public void setForegroundColor(int color) {
        // Stores the colour and reapplies it at once, which recolours the divider and replaces the
        // pressed drawable.
        mVirtualButtonPressedColor = color;
        internalUpdateCustomParams();
    }

    //================================================================================================================//
    // Inner classes

    public static class CustomEditText extends EditText {

        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onEditorAction(int actionCode) {
            super.onEditorAction(actionCode);
            // After the editor's own handling, the Done action drops focus from the field, so it
            // stops being the focused view once the user confirms input.
            if (actionCode == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
            }
        }
    }
}
