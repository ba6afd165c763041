/*
 * Callback for check changes, where fromUi separates user clicks from changes made by code.
 */
package com.brivalor.view;

import android.view.View;

public interface OnCheckedChangeListener
{
    void onCheckedChanged(View sender, boolean isChecked, boolean fromUi);
}
