/*
 * An image button that shows one icon when checked and another when unchecked, read from the
 * tdIconChecked and tdIconUnchecked attributes. The icon is resynced after construction and on
 * every setChecked call.
 */
package com.brivalor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brivalor.R;

public class TdToggleImageButton extends TdCompoundImageButton {
    private Drawable mIconOnDrawable;
    private Drawable mIconOffDrawable;


    public TdToggleImageButton(Context context) {
        this(context, null);
    }

    public TdToggleImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public TdToggleImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TdToggleImageButton, defStyle, 0);
        mIconOnDrawable = a.getDrawable(R.styleable.TdToggleImageButton_tdIconChecked);
        mIconOffDrawable = a.getDrawable(R.styleable.TdToggleImageButton_tdIconUnchecked);
        syncIconState();
        a.recycle();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        syncIconState();
    }

    private void syncIconState() {
        boolean checked = isChecked();

        // If there is no icon for the current state, the image stays as it was; e.g. with only a
        // checked icon, the button keeps showing it after unchecking.
        if (checked && (mIconOnDrawable != null)) {
            setImageDrawable(mIconOnDrawable);
        } else if (!checked && mIconOffDrawable != null) {
            setImageDrawable(mIconOffDrawable);
        }
    }

    public Drawable getIconOn() {
        return mIconOnDrawable;
    }

    public void setIconOn(Drawable iconOn) {
        // The new icon appears only on the next setChecked call, because syncIconState does not
        // run here.
        mIconOnDrawable = iconOn;
    }

    public Drawable getIconOff() {
        return mIconOffDrawable;
    }

    public void setIconOff(Drawable iconOff) {
        mIconOffDrawable = iconOff;
    }
}
