/*
 * Holds the metadata for one cached download: its file on disk, etag, URI, expiry, last-access
 * time and whether it is still downloading. Every accessor is synchronized on the item, so one
 * thread's reads see another thread's updates. Reading the cache file through the public getter
 * also counts as an access and refreshes the timestamp. Custom serialization stores everything
 * except the downloading flag.
 */
package com.brivalor.net;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DownloadItem implements Serializable {
    private File mCacheFile;
    private String mEtag;
    private Uri mUri;
    /**
     * Long.MAX_VALUE means the item never expires until a positive timestamp is set.
     */
    private long mExpirationTimestamp = Long.MAX_VALUE;
    private long mLastAccessedTimestamp;
    private boolean mDownloading;

    protected DownloadItem() {
        // Creation counts as an access, so a new item starts out as recently used.
        updateLastAccessedTime();
    }

    public synchronized String getEtag() {
        return mEtag;
    }

    public synchronized long getExpirationTimestamp() {
        return mExpirationTimestamp;
    }

    public synchronized long getLastAccessedTimestamp() {
        return mLastAccessedTimestamp;
    }

    public synchronized Uri getUri() {
        return mUri;
    }

    protected synchronized void setEtag(String etag) {
        mEtag = etag;
    }

    protected synchronized void setUri(Uri uri) {
        mUri = uri;
    }

    protected synchronized void setExpirationTimestamp(long timestamp) {
        // A zero or negative timestamp means no expiry: setting 0 or -5 stores Long.MAX_VALUE.
        if (timestamp <= 0) {
            mExpirationTimestamp = Long.MAX_VALUE;
        } else {
            mExpirationTimestamp = timestamp;
        }
    }

    /**
     * Get the cache file on disk AND update its last-accessed timestamp.
     */
    public synchronized File getCacheFile() {
        return getCacheFile(true);
    }

    /**
     * @param updateTimeStamp
     *            True to update the last-accessed timestamp.
     */
    protected synchronized File getCacheFile(boolean updateTimeStamp) {
        if (updateTimeStamp) {
            updateLastAccessedTime();
        }
        return mCacheFile;
    }

    protected synchronized void setCacheFile(File dir, String name) {
        mCacheFile = new File(dir, name);
    }

    protected synchronized void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    protected synchronized boolean isDownloading() {
        return mDownloading;
    }

    public synchronized boolean cacheFileExists() {
        return mCacheFile == null ? false : mCacheFile.exists();
    }

    private synchronized void updateLastAccessedTime() {
        mLastAccessedTimestamp = System.currentTimeMillis();
    }

    /**
     * Fields are written in exactly the order readObject reads them. The downloading flag is not
     * written, so a reloaded item reports false.
     */
    private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(mCacheFile);
        stream.writeObject(mEtag);
        stream.writeLong(mExpirationTimestamp);
        stream.writeLong(mLastAccessedTimestamp);
        // A null URI is written as an empty string, so it comes back as a parsed empty URI rather
        // than null.
        stream.writeObject(mUri == null ? "" : mUri.toString());
    }

    private synchronized void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        mCacheFile = (File) inputStream.readObject();
        mEtag = (String) inputStream.readObject();
        mExpirationTimestamp = inputStream.readLong();
        mLastAccessedTimestamp = inputStream.readLong();
        mUri = Uri.parse((String) inputStream.readObject());
    }
}
