package com.brivalor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * BitmapUtil contains tools used to manipulate Bitmaps.
 */
public abstract class BitmapUtil {

    /**
     * Scale a bitmap down, keeping its ratio, so that it fits in the destination WxH.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int width, int height) {
        // The image is only ever scaled down, because the ratio is never below 1. For example,
        // 800x600 into 400x400 gives ratios 2 and 1.5, uses 2, and yields 400x300. width and
        // height must be positive.
        float ratio, ratioWidth, ratioHeight;
        float bmpWidth = bmp.getWidth(), bmpHeight = bmp.getHeight();

        ratioWidth = bmpWidth / width;
        ratioHeight = bmpHeight / height;
        ratio = Math.max(ratioWidth, ratioHeight);
        ratio = Math.max(1.0f, ratio);

        int scaledWidth = (int) (bmpWidth / ratio);
        int scaledHeight = (int) (bmpHeight / ratio);

        return Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
    }


    /**
     * Find the appropriate sub-sampling size so that the Bitmap loaded
     * in memory has approximately the right size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Uses the smaller rounded ratio, so one side stays close to or above the request. For
        // example, 2000x1000 with a 500x500 request gives ratios 2 and 4, uses 2, and decodes
        // 1000x500. The decoder may round this down to a power of two.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits, or whose bounds could not be read, is not subsampled.
        if (height > reqHeight || width > reqWidth) {
            final int scaleHeight = Math.round((float) height / (float) reqHeight);
            final int scaleWidth = Math.round((float) width / (float) reqWidth);

            inSampleSize = (scaleHeight < scaleWidth) ? scaleHeight : scaleWidth;
        }

        return inSampleSize;
    }


    /**
     * Subsample the bitmap to best fit the requested size.
     */
    public static Bitmap subsampleBitmap(File file, int reqWidth, int reqHeight) throws OutOfMemoryError {

        Bitmap scaledBitmap;

        if (file == null) {
            scaledBitmap = null;
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels. The second pass
            // decodes using the sample size. It returns null if the file can't be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            scaledBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        return scaledBitmap;
    }


    /**
     * Subsample async task.
     */
    public static class SubSampleTask extends AsyncTask<File, Void, Bitmap> {

        BitmapMemoryCache mBitmapMemoryCache;
        Uri mRemoteUri;
        /**
         * Held weakly, so a pending task does not keep its listener alive.
         */
        final WeakReference<OnSubSampleCompletedListener> mListenerWeakRef;
        final int mReqWidth, mReqHeight;


        /**
         * Subsample background task.
         */
        public SubSampleTask(OnSubSampleCompletedListener listener, int reqWidth, int reqHeight) {
            mListenerWeakRef = new WeakReference<OnSubSampleCompletedListener>(listener);
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
        }


        /**
         * If using the BitmapMemoryCache, you have to set the cache and the remote URI.
         * When this values are set, it will search in the memory cache before subsampling the bitmap.
         * When used it will add the subsampled bitmap when done.
         */
        public void setMemoryCache(BitmapMemoryCache memoryCache, Uri remoteUri) {
            // Both values are needed. If either is null, the call is ignored and earlier settings
            // stay.
            if (memoryCache != null && remoteUri != null) {
                mBitmapMemoryCache = memoryCache;
                mRemoteUri = remoteUri;
            }
        }


        private boolean isMemoryCacheEnabled() {
            return mBitmapMemoryCache != null && mRemoteUri != null;
        }


        @Override
        protected Bitmap doInBackground(File... file) {

            Bitmap bitmap;
            // Invalid input yields null. onPostExecute never delivers null to the listener.
            if (file[0] == null || mReqWidth <= 0 || mReqHeight <= 0) {
                bitmap = null;
            } else if (isMemoryCacheEnabled()) {

                final String cacheKey = BitmapMemoryCache.createKey(mRemoteUri, mReqWidth, mReqHeight);
                // A cache hit skips decoding, but the file must still be non-null to get here.
                bitmap = mBitmapMemoryCache.get(cacheKey);

                if (bitmap == null) {
                    try {
                        bitmap = subsampleBitmap(file[0], mReqWidth, mReqHeight);
                        if (bitmap != null) {
                            mBitmapMemoryCache.put(cacheKey, bitmap);
                        }
                    } catch (OutOfMemoryError e) {
                        mBitmapMemoryCache.evictAll();
                        System.gc();
                    }
                }
            } else {
                bitmap = subsampleBitmap(file[0], mReqWidth, mReqHeight);
            }

            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Cancelled tasks and null results are not delivered. remoteUri is null when no memory
            // cache was set.
            if (!isCancelled() && bitmap != null && mListenerWeakRef != null) {
                final OnSubSampleCompletedListener listener = mListenerWeakRef.get();
                if (listener != null) {
                    listener.onSubSampleCompleted(bitmap, mRemoteUri);
                }
            }
        }


        /**
         * Callback called when the subsampling is done.
         */
        public static interface OnSubSampleCompletedListener {
            public void onSubSampleCompleted(Bitmap bitmap, Uri remoteUri);
        }
    }


}
