/*
 * Binds an image bundle to a TdImageView. The constructor finds the view by the id it is given
 * and, if the view exists, registers a TdImageViewUpdater. That updater picks one image variant by
 * the view's requested size, then writes the default image resource, expiration delay and remote
 * Uri to the view only when one of them differs. The holder also sets its own scroll view and
 * select button ids and supplies an ImageEnhancer as its NpeParser.
 */
package com.brivalor.viewholder;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.brivalor.R;
import com.brivalor.data.ImageBundle;
import com.brivalor.media.npe.ImageEnhancer;
import com.brivalor.media.npe.NpeParser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.view.TdImageView;

public class ImageViewHolder extends ViewHolder {
    public ImageViewHolder(View rootView, BitmapMemoryCache bitmapMemoryCache, int imageViewId, boolean npeEnabled) {
        super(rootView, bitmapMemoryCache, npeEnabled);
        // The image view id comes from the caller, so ListSectionViewHolder and SortViewHolder can
        // each bind their own image view inside a shared root.
        addTdImageViewUpdater(imageViewId);
    }

    @Override
    protected void onAddNestedWidgets(View rootView, BitmapMemoryCache bitmapMemoryCache) {
    }

    @Override
    protected void onAddViewUpdaters() {
        setScrollViewId(R.id.tritonApp_imageViewHolder_scrollView);
        setSelectButtonId(R.id.tritonApp_imageViewHolder_button_select);
    }

    @Override
    protected NpeParser createNpeParser(Context context) {
        return new ImageEnhancer(context);
    }
    
    /**
     * If the id is not found under the root view, no updater is added and null is returned.
     */
    private TdImageView addTdImageViewUpdater(int viewId) {
        TdImageView view = (TdImageView) mRootView.findViewById(viewId);
        if (view != null) {
            TdImageViewUpdater viewUpdater = new TdImageViewUpdater(view, mBitmapMemoryCache);
            addViewUpdater(viewUpdater);
        }
        return view;
    }

    /**
     * The TdImageViewUpdater class updates a TdImageView given an ImageBundle.
     */
    protected static class TdImageViewUpdater extends ViewUpdater<TdImageView> {
        private BitmapMemoryCache mBitmapMemoryCache;

        TdImageViewUpdater(TdImageView view, BitmapMemoryCache bitmapMemoryCache) {
            super(view);

            mBitmapMemoryCache = bitmapMemoryCache;
        }

        @Override
        public boolean update(Bundle imageBundle) {
            // The shared cache is given to the view on every update, before any comparison, so it
            // is set even when the method returns false.
            mView.setBitmapMemoryCache(mBitmapMemoryCache);
            
            // Check if the image changed            
            long cacheExpirationDelay = 0;
            // A null bundle, or one with no matching variant, leaves zeros and a null Uri, and
            // these are written to the view like any other change.
            int defaultImageResId = 0;
            Uri remoteImageUri = null;
            
            if (imageBundle != null) {
                defaultImageResId = imageBundle.getInt("DefaultImageResId");
                
                // Pick the image variant by width, or by height when the width reaches the maximum.
                int reqWidth = mView.getReqWidth();
                Bundle imageVariantBundle;
                
                // For example, with a maximum of 1080, a requested width of 720 selects a variant
                // by width, while a requested width of 1080 selects by the requested height.
                if (reqWidth < mView.getMaxReqWidth()) {
                    imageVariantBundle = ImageBundle.getImageVariantFromWidth(imageBundle, reqWidth);
                }
                else {
                    imageVariantBundle = ImageBundle.getImageVariantFromHeight(imageBundle, mView.getReqHeight());
                }
                
                if (imageVariantBundle != null) {
                    cacheExpirationDelay = imageVariantBundle.getLong("ExpirationDelay");
                    remoteImageUri = imageVariantBundle.getParcelable("Uri");                    
                }
            }
            
            boolean changed;
            // Returns false only if all three values match; otherwise all three are written
            // together, so the view never mixes old and new values.
            if ((mView.getCacheExpirationDelay() == cacheExpirationDelay) && 
                    mView.getRemoteImageUri() == remoteImageUri &&
                    mView.getDefaultImageDrawableResId() == defaultImageResId) {
                changed = false;
            }
            else {
                mView.setDefaultImageResource(defaultImageResId);
                mView.setCacheExpirationDelay(cacheExpirationDelay);
                mView.setRemoteImageUri(remoteImageUri);
                changed = true;
            }
            
            return changed;
        }
    }
}
