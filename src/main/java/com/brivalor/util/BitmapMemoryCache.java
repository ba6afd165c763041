package com.brivalor.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.LruCache;

/**
 * BitmapMemoryCache is a LruCache used to store Bitmaps in memory.
 */
public class BitmapMemoryCache extends LruCache<String, Bitmap> {

    /**
     * The limit is in bytes, because sizeOf reports each bitmap's byte count. LruCache rejects a
     * maximum of zero or less.
     */
    public BitmapMemoryCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected int sizeOf(String key, Bitmap bitmap) {
        int sizeInBytes;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { // Api level 12
            sizeInBytes = bitmap.getByteCount();
        } else {
            // This gives the same count as getByteCount. For example, a 100x50 ARGB_8888 bitmap
            // has 400 row bytes × 50 = 20000.
            sizeInBytes = bitmap.getRowBytes() * bitmap.getHeight();
        }

        return sizeInBytes;
    }


    /**
     * Create a cache key from the remote URI and the size.
     */
    public static String createKey(Uri remoteUri, int reqWidth, int reqHeight) {
        String key = null;
        if (remoteUri != null) {
            key = remoteUri.toString() + "_" + reqWidth + "x" + reqHeight;
        }

        return key;
    }

}
