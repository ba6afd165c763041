package com.brivalor.view;

import android.widget.Checkable;

public interface TdCheckable extends Checkable
{
    /**
     * The listener gets a fromUi flag for user-originated changes.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener);
}
