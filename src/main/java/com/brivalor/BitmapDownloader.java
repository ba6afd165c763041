package com.brivalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.util.BitmapUtil;
import com.brivalor.util.NetUtil;

import java.io.File;

/**
 * Downloads a bitmap using the {@link com.brivalor.net.DownloadService}
 * and a {@link android.content.BroadcastReceiver}.
 * This class ensures that we get a bitmap ready to use in our UI (a medium quality one)
 */
public class BitmapDownloader implements BitmapUtil.SubSampleTask.OnSubSampleCompletedListener {
    public interface OnBitmapDownloadedListener {
        void onBitmapDownloaded(Bitmap bitmap);
    }

    // Receiver for DOWNLOAD_FILTER
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri uri = intent.getParcelableExtra("com.brivalor.net.DownloadService.EXTRA_URI");

            // FILE_READY is broadcast for every finished download, so only the one for the URI
            // currently requested is handled. Others are ignored and the receiver stays
            // registered.
            if (uri.equals(mUri)) {
                // Unregistered on the first match, so a repeated broadcast for the same URI does
                // not start another subsample.
                unregisterDownloadReceiver();

                DownloadItem downloadItem = (DownloadItem) intent.getSerializableExtra("com.brivalor.net.DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM");
                File bmpFile = downloadItem.getCacheFile();

                // Only the latest subsample task may report back; an older one still running is
                // cancelled.
                if (mSubSampleTask != null)
                    mSubSampleTask.cancel(true);

                mSubSampleTask = new BitmapUtil.SubSampleTask(BitmapDownloader.this, mWidth, mHeight);
                mSubSampleTask.execute(bmpFile);
            }
        }
    };

    // Constants
    private static final IntentFilter DOWNLOAD_FILTER = new IntentFilter("com.brivalor.net.DownloadService.action.FILE_READY");

    private Context mContext;
    private OnBitmapDownloadedListener mListener;

    private int mWidth;
    private int mHeight;

    private Uri mUri;
    private BitmapUtil.SubSampleTask mSubSampleTask;


    public BitmapDownloader(Context context, BitmapDownloader.OnBitmapDownloadedListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Start the download of a bitmap
     */
    public void downloadBitmap(Uri uri, int width, int height) {
        // A request for the URI already held is ignored, even if that download has finished. A
        // null URI or a released instance does nothing.
        if (uri != null && !NetUtil.equals(mUri, uri) && mContext != null) {
            mUri = uri;
            mWidth = width;
            mHeight = height;

            // Download the bitmap using the DownloadService
            registerDownloadReceiver();
            DownloadService.downloadAsset(mContext, mUri, DownloadService.UpdateFrequency.NEVER);
        }
    }

    /**
     * Cancel the current operation (if one waiting)
     * You should call this on the activity or fragment onDestroy method
     */
    public void release() {
        unregisterDownloadReceiver();

        if (mSubSampleTask != null) {
            mSubSampleTask.cancel(true);
            mSubSampleTask = null;
        }

        // With the context cleared, downloadBitmap and both receiver helpers become no-ops, so a
        // released instance cannot be reused.
        mContext = null;
    }

    /**
     * Registers the DOWNLOAD filter in local broadcast.
     */
    private void registerDownloadReceiver() {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext)
                    .registerReceiver(mDownloadReceiver, DOWNLOAD_FILTER);
        }
    }

    /**
     * Unregisters the DOWNLOAD filter from local broadcast.
     */
    private void unregisterDownloadReceiver() {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext)
                    .unregisterReceiver(mDownloadReceiver);
        }
    }

    @Override
    public void onSubSampleCompleted(Bitmap bmp, Uri remoteUri) {
        // The subsampled bitmap is then scaled to exactly the requested width and height before
        // being handed on.
        Bitmap scaledBitmap = BitmapUtil.scaleBitmap(bmp, mWidth, mHeight);
        mListener.onBitmapDownloaded(scaledBitmap);
    }
}
