package com.brivalor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivalor.R;
import com.brivalor.TritonApp;
import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.util.BitmapUtil;
import com.brivalor.util.NetUtil;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Skinnable ImageView that can download and display image thumbnails from the network.
 */
public class TdImageView extends ImageView implements BitmapUtil.SubSampleTask.OnSubSampleCompletedListener, Skinnable
{
    private BitmapMemoryCache mBitmapMemoryCache;
    private IntentFilter mDownloadBroadcastFilter;
    private BroadcastReceiver mDownloadBroadcastReceiver;

    /**
     * Default drawable (Facultative)
     */
    private Drawable mDefaultDrawable;

    /**
     * Default resource id (Facultative)
     */
    private int mDefaultDrawableResId;

    private Uri mRemoteUri;
    private BitmapDrawable mRemoteDrawable;
    private SkinnableViewDelegate mSkinnableViewDelegate;
    private ColorStateList mForegroundColor;
    private long mDownloadCacheExpirationDelay;
    private DownloadService.UpdateFrequency mDownloadFrequency = DownloadService.UpdateFrequency.NEVER;
    /**
     * The screen size in pixels, fixed at construction, is the upper bound on any requested image
     * size.
     */
    private final int MAX_REQ_WIDTH;
    private final int MAX_REQ_HEIGHT;
    private BitmapUtil.SubSampleTask mSubSampleTask;
    private Drawable mOriginalDrawable;


    public TdImageView(Context context) {
        this(context, null);
    }


    public TdImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    @SuppressWarnings("deprecation")
    public TdImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Compute the maximum requested dimensions
        {
            // On a 1080x1920 screen with no maxWidth set, getMaxReqWidth is min(Integer.MAX_VALUE,
            // 1080) = 1080.
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            MAX_REQ_WIDTH = metrics.widthPixels;
            MAX_REQ_HEIGHT = metrics.heightPixels;
        }

        // Get the drawable value from the view
        Drawable drawable = getDrawable();
        // An image from the layout becomes the default placeholder, so it shows again whenever the
        // remote image is cleared or missing.
        if (drawable != null) {
            setDefaultImageDrawable(drawable);
        }

        // Attributes
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TdImageView);
        ColorStateList colorStateList;
        {
            // Index 0 is the foreground colour and index 1 is the remote URI, in the order of the
            // TdImageView styleable.
            colorStateList = attributes.getColorStateList(R.styleable.TdImageView_tdForegroundColor);

            String remoteUri;
            remoteUri = attributes.getString(R.styleable.TdImageView_tdRemoteUri);
            // The array is recycled before setRemoteImageUri, which does not need it.
            attributes.recycle();

            if (remoteUri != null) {
                // No memory cache can be set yet at this point, so a URI given in the layout
                // always starts a download.
                setRemoteImageUri(Uri.parse(remoteUri));
            }
        }

        if (colorStateList != null) {
            setForegroundColor(colorStateList);
        }

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, defStyle);

        if (!isInEditMode()) {
            TritonApp.class.cast(context.getApplicationContext()).skin(this);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSkinnableViewDelegate.onViewDetachedFromWindow();

        // Unregister image download receiver
        {
            // Unregistering here stops broadcasts from reaching a detached view.
            if (mDownloadBroadcastReceiver != null) {
                unregisterDownloadReceiver();
                mDownloadBroadcastReceiver = null;
            }
        }

        if (mSubSampleTask != null) {
            // A pending sub-sample is cancelled so its result is not applied after detach.
            mSubSampleTask.cancel(true);
            mSubSampleTask = null;
        }

        // The released bitmap is no longer shown; onAttachedToWindow loads the image again.
        recycleRemoteBitmap();
        updateImageSource();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A remote image released at detach (no bitmap and no receiver) is requested again.
        if ((mRemoteUri != null) && (mRemoteDrawable == null) && (mDownloadBroadcastReceiver == null)) {
            Uri remoteUri = mRemoteUri;
            mRemoteUri = null;
            setRemoteImageUri(remoteUri);
        }
    }


    /**
     * Drops the remote drawable and recycles its bitmap only when the memory cache does not hold
     * it under the current URI and requested size, since a cached bitmap can be reused by other
     * views.
     */
    private void recycleRemoteBitmap() {
        if ((mBitmapMemoryCache != null) && (mRemoteDrawable != null) && (mRemoteUri != null)) {
            // The key must match the one built when the bitmap was looked up or stored, so the URI
            // and requested size must not change first.
            final String bitmapKey = BitmapMemoryCache.createKey(mRemoteUri, getReqWidth(), getReqHeight());

            // Recycle only if not stored into the memory
            if (mBitmapMemoryCache.get(bitmapKey) == null) {
                Bitmap bitmap = mRemoteDrawable.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        // The reference is always dropped, even when the cache keeps the bitmap.
        mRemoteDrawable = null;
    }


    /**
     * Returns the value of the attribute maxWidth.
     *
     * @return Defaults to no limit (Integer.MAX_VALUE).
     */
    public int getMaxWidth() {
        int maxWidth;

        // getMaxWidth is only public from API 16; older releases read the private field by
        // reflection, and any failure is reported and treated as no limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            maxWidth = super.getMaxWidth();

        } else {
            // Java brute force for old APIs:
            try {
                Field field = ImageView.class.getDeclaredField("mMaxWidth");
                field.setAccessible(true);
                maxWidth = (Integer) field.get(this);
                field.setAccessible(false);

            } catch (SecurityException e) {
                Assert.fail(e);
                maxWidth = Integer.MAX_VALUE;

            } catch (NoSuchFieldException e) {
                Assert.fail(e);
                maxWidth = Integer.MAX_VALUE;

            } catch (IllegalArgumentException e) {
                Assert.fail(e);
                maxWidth = Integer.MAX_VALUE;

            } catch (IllegalAccessException e) {
                Assert.fail(e);
                maxWidth = Integer.MAX_VALUE;
            }
        }

        return maxWidth;
    }


    /**
     * Returns the value of the attribute maxHeight.
     *
     * @return Defaults to no limit (Integer.MAX_VALUE).
     */
    public int getMaxHeight() {
        int maxHeight;

        // getMaxHeight is only public from API 16; older releases read the private field by
        // reflection, and any failure is reported and treated as no limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            maxHeight = super.getMaxHeight();

        } else {
            // Java brute force for old APIs:
            try {
                Field field = ImageView.class.getDeclaredField("mMaxHeight");
                field.setAccessible(true);
                maxHeight = (Integer) field.get(this);

            } catch (SecurityException e) {
                Assert.fail(e);
                maxHeight = Integer.MAX_VALUE;

            } catch (NoSuchFieldException e) {
                Assert.fail(e);
                maxHeight = Integer.MAX_VALUE;

            } catch (IllegalArgumentException e) {
                Assert.fail(e);
                maxHeight = Integer.MAX_VALUE;

            } catch (IllegalAccessException e) {
                Assert.fail(e);
                maxHeight = Integer.MAX_VALUE;
            }
        }

        return maxHeight;
    }


    @Override
    public void setImageDrawable(Drawable drawable) {
        // The untinted drawable is kept so a new foreground colour wraps the original, not an
        // already tinted wrapper.
        mOriginalDrawable = drawable;

        if (drawable != null) {
            if (mForegroundColor != null) {
                // The wrapper tints the image with the colour for the view's current state.
                AutoStateDrawable asd = new AutoStateDrawable(drawable, mForegroundColor);
                super.setImageDrawable(asd);

            } else {
                super.setImageDrawable(drawable);
            }
        } else {
            super.setImageDrawable(drawable);
        }
    }


    @Override
    public void setImageResource(int resId) {
        // Going through setImageDrawable makes resource images tinted too and stored as the
        // original.
        Drawable drawable = getResources().getDrawable(resId);
        setImageDrawable(drawable);
    }


    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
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
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }


    @Override
    public ColorStateList getForegroundColors() {
        return mForegroundColor;
    }


    @Override
    public void setForegroundColor(ColorStateList colors) {
        mForegroundColor = colors;
        // Re-wraps the current image so the new colour shows at once.
        updateDrawable();
    }


    public void setForegroundColor(int color) {
        // One colour is used for every state.
        ColorStateList colors = ColorStateList.valueOf(color);
        setForegroundColor(colors);
    }


    private void updateDrawable() {
        setImageDrawable(mOriginalDrawable);
    }


    /**
     * Register the download receiver.
     */
    private void registerDownloadReceiver() {
        // If the receiver has not been created yet
        if (mDownloadBroadcastReceiver == null) {

            // Create the receiver
            mDownloadBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver and its filter are created once and reused for later
                    // registrations.
                    String action = intent.getAction();
                    Bundle extras = intent.getExtras();

                    // Check if the image URI corresponds to the current image
                    Uri uri = (Uri) extras.getParcelable("com.brivalor.net.DownloadService.EXTRA_URI");
                    // Broadcasts for other URIs are ignored, and the first matching result
                    // unregisters the receiver, whether it is ready or unavailable.
                    if (uri.equals(mRemoteUri)) {
                        unregisterDownloadReceiver();

                        // Ready
                        if (action.equals("com.brivalor.net.DownloadService.action.FILE_READY")) {
                            DownloadItem downloadItem = (DownloadItem) extras.getSerializable("com.brivalor.net.DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM");
                            File requestedFile = downloadItem.getCacheFile();

                            // Any earlier task is cancelled so only the latest file is decoded.
                            if (mSubSampleTask != null) {
                                mSubSampleTask.cancel(true);
                            }

                            // Load and sub-sample the bitmap in the background
                            mSubSampleTask = new BitmapUtil.SubSampleTask(
                                    TdImageView.this,
                                    getReqWidth(),
                                    getReqHeight());

                            mSubSampleTask.setMemoryCache(mBitmapMemoryCache, uri);
                            mSubSampleTask.execute(requestedFile);
                        }
                    }
                }
            };

            // Create a broadcast receiver filter
            mDownloadBroadcastFilter = new IntentFilter();
            mDownloadBroadcastFilter.addAction("com.brivalor.net.DownloadService.action.FILE_READY");
            mDownloadBroadcastFilter.addAction("com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE");
        }

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                mDownloadBroadcastReceiver,
                mDownloadBroadcastFilter);
    }


    /**
     * Unregister the download receiver.
     */
    private void unregisterDownloadReceiver() {
        // Does nothing if the receiver was never created.
        if (mDownloadBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadBroadcastReceiver);
        }
    }


    /**
     * Returns the image width that will be requested on the server.
     */
    public int getReqWidth() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Only an explicit positive size counts; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 fall
        // back to the maximum. A 200px layout width requests 200, while wrap_content on a
        // 1080px-wide screen requests 1080.
        if ((layoutParams != null) && (layoutParams.width > 0)) {
            return layoutParams.width;
        }

        return getMaxReqWidth();
    }


    /**
     * Returns the image height that will be requested on the server.
     *
     * @return The layout height if set, otherwise the maximum requested height.
     */
    public int getReqHeight() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Only an explicit positive size counts; MATCH_PARENT, WRAP_CONTENT and 0 fall back to the
        // maximum.
        if ((layoutParams != null) && (layoutParams.height > 0)) {
            return layoutParams.height;
        }

        return getMaxReqHeight();
    }


    /**
     * Returns the maximum image height that will be requested on the server.
     * The return value is limited by the device screen size.
     */
    public int getMaxReqHeight() {
        // A maxHeight of 3000 on a 1920px-tall screen gives 1920.
        return Math.min(getMaxHeight(), MAX_REQ_HEIGHT);
    }


    /**
     * Returns the maximum image width that will be requested on the server.
     * The return value is limited by the device screen size.
     */
    public int getMaxReqWidth() {
        return Math.min(getMaxWidth(), MAX_REQ_WIDTH);
    }


    /**
     * Returns what is the expected update rate when downloading the image from the server.
     */
    public DownloadService.UpdateFrequency getDownloadFrequency() {
        return mDownloadFrequency;
    }


    /**
     * Defines what is the expected update rate for downloading the image from the server.
     */
    public void setDownloadFrequency(DownloadService.UpdateFrequency downloadFrequency) {
        mDownloadFrequency = downloadFrequency;
    }


    /**
     * Returns the cache expiration delay passed along when downloading the image.
     */
    public long getCacheExpirationDelay() {
        return mDownloadCacheExpirationDelay;
    }


    /**
     * Defines the cache expiration delay passed along when downloading the image.
     */
    public void setCacheExpirationDelay(long expirationDelay) {
        mDownloadCacheExpirationDelay = expirationDelay;
    }


    public Uri getRemoteImageUri() {
        return mRemoteUri;
    }


    public void setRemoteImageUri(String imageRemoteUriStr) {
        if (imageRemoteUriStr == null) {
            setRemoteImageUri((Uri) null);
        } else {
            setRemoteImageUri(Uri.parse(imageRemoteUriStr));
        }
    }


    /**
     * Download and display an image from the server. A bitmap already in the memory cache
     * for the same URI and requested size is used directly.
     */
    public void setRemoteImageUri(Uri imageRemoteUri) {
        // Setting the URI that is already set does nothing: no new download and no image reset.
        if (!NetUtil.equals(mRemoteUri, imageRemoteUri)) {

            // Before to modify the URI, recycle the previous bitmap to save memory
            recycleRemoteBitmap();
            mRemoteUri = imageRemoteUri;

            // A null URI stops listening and falls back to the default image.
            if (mRemoteUri == null) {
                unregisterDownloadReceiver();
                updateImageSource();

            } else {
                if (mBitmapMemoryCache != null) {
                    // Check if the image is already in the memory cache
                    String bitmapKey = BitmapMemoryCache.createKey(mRemoteUri, getReqWidth(), getReqHeight());

                    Bitmap bitmap = mBitmapMemoryCache.get(bitmapKey);

                    // On a cache hit the image shows at once, with no download and no receiver.
                    if (bitmap != null) {
                        mRemoteDrawable = new BitmapDrawable(getResources(), bitmap);
                        updateImageSource();
                        return;
                    }
                }

                // Request the image to the server
                updateImageSource();
                // The default image is already showing, and the receiver is registered before the
                // request so the result broadcast is not missed.
                registerDownloadReceiver();
                DownloadService.downloadAsset(getContext(), mRemoteUri, mDownloadFrequency, mDownloadCacheExpirationDelay);
            }
        }
    }


    /**
     * Clears the default image.
     */
    public void clearDefaultImageResource() {
        setDefaultImageDrawable(null);
    }


    /**
     * Set the default image resource to display while the images is being downloaded from
     * the server or when the remote image source is unavailable.
     *
     * @param resId The resource identifier of the drawable
     */
    public void setDefaultImageResource(int resId) {
        // Resource id 0 means no default, which also clears any custom default drawable.
        if (mDefaultDrawableResId != resId) {
            if (resId == 0) {
                clearDefaultImageResource();
            } else {
                // A default resource and a default drawable are exclusive: setting one clears the
                // other.
                mDefaultDrawable = null;
                mDefaultDrawableResId = resId;
                updateImageSource();
            }
        }
    }


    /**
     * Returns the resource identifier of the drawable used as the default place holder
     * image.
     *
     * @return zero if a null drawable is used or the resource identifier of the drawable.
     */
    public int getDefaultImageDrawableResId() {
        return mDefaultDrawableResId;
    }


    /**
     * Set a custom drawable to be used as the default image resource.
     *
     * @param defaultImageDrawable Drawable used as placeholder if the image cannot be displayed.
     */
    public void setDefaultImageDrawable(Drawable defaultImageDrawable) {
        // The comparison is by identity, so passing the same instance again does nothing, unless
        // a default resource is to be cleared.
        if (mDefaultDrawable != defaultImageDrawable || mDefaultDrawableResId != 0) {
            mDefaultDrawable = defaultImageDrawable;
            mDefaultDrawableResId = 0;
            updateImageSource();
        }
    }


    /**
     * The image shown, in order of precedence: remote bitmap, default drawable, default resource,
     * nothing.
     */
    private void updateImageSource() {
        if (mRemoteDrawable != null) {
            setImageDrawable(mRemoteDrawable);
        } else if (mDefaultDrawable != null) {
            setImageDrawable(mDefaultDrawable);
        } else if (mDefaultDrawableResId != 0) {
            Bitmap bitmap = null;
            // Only a missing resource is caught, and it leaves a null bitmap, which clears the
            // image.
            try {
                // The default resource is expected to be a bitmap drawable.
                bitmap = BitmapDrawable.class.cast(getResources().getDrawable(mDefaultDrawableResId)).getBitmap();
            } catch (Resources.NotFoundException e) {
            }

            setImageBitmap(bitmap);
        } else {
            setImageDrawable(null);
        }
    }


    /**
     * The cache must be set before setRemoteImageUri for a cached bitmap to be found.
     */
    public void setBitmapMemoryCache(BitmapMemoryCache bitmapMemoryCache) {
        mBitmapMemoryCache = bitmapMemoryCache;
    }


    @Override
    public void onSubSampleCompleted(Bitmap bitmap, Uri remoteUri) {
        // Ignore results for a URI that is no longer the one displayed.
        if (NetUtil.equals(mRemoteUri, remoteUri)) {
            // The previous remote bitmap is released before it is replaced.
            recycleRemoteBitmap();
            mRemoteDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
            updateImageSource();
            // The task is forgotten only when its result is accepted.
            mSubSampleTask = null;
        }
    }

    /**
     * A single-layer wrapper that multiplies the image by the list's colour for the current
     * drawable state.
     */
    private static class AutoStateDrawable extends LayerDrawable {
        private ColorStateList mColorStateList;

        public AutoStateDrawable(Drawable drawable, ColorStateList colorStateList) {
            super(new Drawable[]{drawable});

            mColorStateList = colorStateList;
            // The initial state is applied at once, before any state change arrives.
            applyColorFilter(getState());
        }


        @Override
        protected boolean onStateChange(int[] state) {
            applyColorFilter(state);
            return super.onStateChange(state);
        }


        @Override
        public boolean isStateful() {
            // Always stateful, so state changes reach onStateChange even when the wrapped drawable
            // is not stateful.
            return true;
        }


        protected void applyColorFilter(int[] state) {
            if (mColorStateList != null) {
                // Mutating keeps the colour filter from spreading to other drawables that share
                // the same constant state.
                mutate();

                // A state with no match gives colour 0, and MULTIPLY by 0 makes the image fully
                // transparent.
                int color = mColorStateList.getColorForState(state, 0);
                setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                invalidateSelf();
            }
        }
    }
}
