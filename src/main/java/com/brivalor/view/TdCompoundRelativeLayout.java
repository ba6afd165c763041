package com.brivalor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * TdCompoundRelativeLayout is to RelativeLayout what CompoundButton is to Button.
 */
public class TdCompoundRelativeLayout extends TdCheckableRelativeLayout
{
    public TdCompoundRelativeLayout(Context context) {
        this(context, null);
    }


    public TdCompoundRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TdCompoundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Clickable and focusable, so taps and key presses reach performClick.
        setClickable(true);
        setFocusable(true);
    }


    @Override
    public boolean performClick()
    {
        // Mark the upcoming check change as coming from the user before toggling.
        activateFromUiFlag();
        // Toggling before super.performClick lets click listeners see the new checked state.
        toggle();

        return super.performClick();
    }
}
