/*
 * An image view that keeps its own checked flag and passes each real change to a single listener,
 * with whether activateFromUiFlag came just before. The checked flag also becomes state_checked in
 * the drawable state, so selectors can draw it.
 */
package com.brivalor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Checkable TdImageView whose check listener is also told whether the change came from the user.
 */
public class TdCheckableImageView extends TdImageView implements TdCheckable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    /**
     * Set for the duration of the listener call; a nested setChecked from the listener then only
     * stores its value and does not notify again.
     */
    private boolean mBroadcasting;
    /**
     * Raised by activateFromUiFlag; every setChecked call lowers it, whether or not it changed
     * anything.
     */
    private boolean mFromUi;
    private OnCheckedChangeListener mOnCheckedChangeListener;


    public TdCheckableImageView(Context context) {
        this(context, null);
    }


    public TdCheckableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TdCheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * The next check change is reported with fromUi true.
     */
    protected void activateFromUiFlag() {
        mFromUi = true;
    }


    @Override
    public boolean isChecked() {
        return mChecked;
    }


    @Override
    public void setChecked(boolean checked) {
        // Same rule as TdCompoundButton: notify on a real change only, never re-entrantly, and
        // before the state is stored.
        if ((mChecked != checked) && !mBroadcasting) {
            mBroadcasting = true;

            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, checked, mFromUi);
            }

            mBroadcasting = false;
        }

        // Lowered even on a no-op call, so a raised flag never outlives the call that follows it
        // and cannot mark a later programmatic change.
        mFromUi = false;
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }


    @Override
    public void toggle() {
        setChecked(!mChecked);
    }


    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }


    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asking for one slot more leaves room for mergeDrawableStates to add state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
