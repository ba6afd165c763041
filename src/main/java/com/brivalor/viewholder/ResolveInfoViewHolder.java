/*
 * Shows an installed activity entry from a ResolveInfo stored in the bundle. Two updaters read the
 * same "ResolveInfo" key: one loads the icon into an image view and the other loads the label into
 * a text view, both through the PackageManager. Each updater touches its view only when the new
 * value differs from the current one, and reports whether it did.
 */
package com.brivalor.viewholder;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.R;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.StringUtil;

public class ResolveInfoViewHolder extends ViewHolder {
    public ResolveInfoViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache) {
        super(rootView, bitmapMemoryCache);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        // Both updaters read one key, so the icon and the label always come from the same
        // ResolveInfo.
        addAppIconImageViewUpdater(R.id.tritonApp_resolveInfoViewHolder_imageView_image, "ResolveInfo");
        addAppNameTextViewUpdater(R.id.tritonApp_resolveInfoViewHolder_textView_label, "ResolveInfo");

        setScrollViewId(R.id.tritonApp_resolveInfoViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_resolveInfoViewHolder_button_select);
    }
    
    public ImageView addAppIconImageViewUpdater(int viewId, String resolveInfoBundleKey) {
        ImageView view = (ImageView) mRootView.findViewById(viewId);
        
        if (view != null) {
            AppIconImageViewUpdater viewUpdater = new AppIconImageViewUpdater(view, resolveInfoBundleKey);
            addViewUpdater(viewUpdater);
        }
        return view;
    }
    
    public TextView addAppNameTextViewUpdater(int viewId, String resolveInfoBundleKey) {
        TextView view = (TextView) mRootView.findViewById(viewId);
        
        if (view != null) {
            AppNameTextViewUpdater viewUpdater = new AppNameTextViewUpdater(view, resolveInfoBundleKey);
            addViewUpdater(viewUpdater);
        }
        return view;
    }


    
    protected static class AppNameTextViewUpdater extends TextViewUpdater {
        final PackageManager mPackageManager;
        
        AppNameTextViewUpdater(TextView view, String bundleKey) {
            super(view, bundleKey);
            // The PackageManager is taken once from the view's context and reused for every label
            // lookup.
            mPackageManager = view.getContext().getPackageManager();
        }
        
        @Override
        public boolean update(Bundle bundle) {
            // A null bundle clears the text; otherwise the bundle must hold a ResolveInfo under
            // the key, whose label is loaded here.
            CharSequence valueStr = null;
            if (bundle != null) {
                ResolveInfo resolveInfo = bundle.getParcelable(mBundleKey);
                valueStr = resolveInfo.loadLabel(mPackageManager);
            }
            
            boolean changed;
            // StringUtil.equals compares the current and new text, so setText runs only on a real
            // change and the return value reports it.
            if (StringUtil.equals(mView.getText(), valueStr)) {
                changed =  false;
            }
            else {
                mView.setText(valueStr);
                changed = true;
            }
            
            return changed;
        }
    }
    
    protected static class AppIconImageViewUpdater extends ViewUpdater<ImageView> {
        final String mBundleKey;
        final PackageManager mPackageManager;
        
        AppIconImageViewUpdater(ImageView view, String bundleKey) {
            super(view);
            mBundleKey = bundleKey;
            mPackageManager = view.getContext().getPackageManager();
        }
        
        @Override
        public boolean update(Bundle bundle) {
            // A null bundle leaves the drawable null, which clears the image unless the view
            // already shows none.
            Drawable drawable = null;
            if (bundle != null) {
                ResolveInfo resolveInfo = bundle.getParcelable(mBundleKey);
                drawable = resolveInfo.loadIcon(mPackageManager);
            }
            
            boolean changed;
            // Drawables are compared by reference, so the view is reset whenever loadIcon returns
            // a different object than the one shown.
            if (mView.getDrawable() == drawable) {
                changed =  false;
            }
            else {
                mView.setImageDrawable(drawable);
                changed = true;
            }
            
            return changed;
        }
    }
}
