/*
 * Binds a license entry. The "Label" and "Description" bundle values fill two text views, and the
 * holder sets its own scroll view and select button ids without nesting other holders.
 */
package com.brivalor.viewholder;

import android.view.View;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;

public class LicenseViewHolder extends ViewHolder {
    public LicenseViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        addTextViewUpdater(R.id.tritonApp_licenseViewHolder_textView_label, "Label");
        addTextViewUpdater(R.id.tritonApp_licenseViewHolder_textView_description, "Description");

        setScrollViewId(R.id.tritonApp_licenseViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_licenseViewHolder_button_select);
    }
}
