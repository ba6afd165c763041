package com.brivalor.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

class DownloadCache {
    private final Hashtable<Uri, DownloadItem> mCacheMap = new Hashtable<Uri, DownloadItem>();
    private final Handler mScheduledVerifySizeHandler = new Handler(Looper.getMainLooper());
    private long mCleanSize;
    private File mPrimaryCacheDir;
    private File mSecondaryCacheDir;
    private File mCacheDir;
    private long mMaxSize;
    private Runnable mSizeVerificationRunnable;

    /**
     * Max cache size.
     */
    public synchronized void setMaxSize(long size) {
        mMaxSize = size;
    }

    /**
     * After a call to {@link #verifySize()}, if the total cache size exceeds its maximum value,
     * this value is used as a target to cut the overflow.
     */
    public synchronized void setCleanSize(long size) {
        mCleanSize = size;
    }

    /**
     * Primary directory.
     */
    public synchronized void setPrimaryDir(File cacheDir) {
        mPrimaryCacheDir = cacheDir;
    }

    /**
     * Secondary directory (used in case the primary cannot be used.)
     * Its files are deleted whenever the primary directory is usable.
     */
    public synchronized void setSecondaryDir(File cacheDir) {
        mSecondaryCacheDir = cacheDir;
    }

    /**
     * Get the base directory of the cache. Could be the primary or the secondary one.
     */
    public synchronized File getCacheDir() {
        Assert.assertNotNull(mCacheDir);
        return mCacheDir;
    }

    /**
     * Prepare the cache directory. The files of the secondary directory are deleted if the primary directory is usable.
     */
    public synchronized void prepareCacheDir() {
        // isCacheDirUsable tests mCacheDir, so mCacheDir must be assigned before each check. This
        // assignment and the one in the fallback branch keep the check pointed at the right
        // directory.
        mCacheDir = mPrimaryCacheDir;
        if (isCacheDirUsable(mCacheDir)) {
            // File.delete cannot remove a non-empty directory, so only plain files and empty
            // subdirectories of the secondary directory are removed.
            clearDir(mSecondaryCacheDir);
        } else {
            Log.v("Download", "Primary directory " + mPrimaryCacheDir + " not available. Falling back to secondary directory: " + mSecondaryCacheDir);
            mCacheDir = mSecondaryCacheDir;

            if (!isCacheDirUsable(mCacheDir)) {
                // If Assert.fail returns, mCacheDir stays set to the secondary directory even
                // though it could not be created.
                Assert.fail("No writable directory for this cache. Primary: " + mPrimaryCacheDir + ". Secondary: " + mSecondaryCacheDir);
            }
        }
    }

    private synchronized boolean isCacheDirUsable(File cacheDir) {
        if (mCacheDir == null) {
            return false;
        }

        if (mCacheDir.exists()) {
            return true;
        } else {
            return mCacheDir.mkdirs();
        }
    }

    /**
     * Add a downloaded file to the cache
     */
    public synchronized void addItem(DownloadItem item) {
        Assert.assertNotNull(item);
        mCacheMap.put(item.getUri(), item);
    }

    /**
     * Get a cached item. If the item is not valid, it is removed from the cache and null is returned.
     * An item still downloading is returned as it is, so callers can see its download is on-going.
     *
     * @return The cached item, if available.
     */
    public synchronized DownloadItem getItem(Uri uri) {
        DownloadItem downloadItem = mCacheMap.get(uri);

        // Download on-going ?
        if(downloadItem != null && downloadItem.isDownloading()) {
            return downloadItem;
        }

        // Cache file missing
        else if(downloadItem != null && !downloadItem.cacheFileExists()) {
            // This also drops the map entry, so a later lookup for the same Uri returns null
            // without touching the disk.
            removeItem(uri);
            downloadItem = null;
        }
        return downloadItem;
    }


    /**
     * Remove a cached item.
     *
     * @return True if the item was found.
     */
    public synchronized boolean removeItem(Uri uri) {
        DownloadItem cachedItem = mCacheMap.get(uri);
        if (cachedItem == null) {
            return false;
        }

        File file = cachedItem.getCacheFile();
        if (file != null && file.exists()) {
            file.delete();
        }

        // The entry is removed even if the file delete above failed.
        mCacheMap.remove(uri);

        return true;
    }

    /**
     * Remove all files and references in the Hashtable.
     */
    public synchronized void clear() {
        clearDir(mCacheDir);
        // The index file lives inside mCacheDir, so the cache directory must already be prepared.
        new File(getSavedCacheFilePath()).delete();
        mCacheMap.clear();
    }

    /**
     * Erase all files in a directory.
     */
    private synchronized void clearDir(File cacheDir) {
        if (cacheDir != null) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * This method removes unused files on disk.
     * Items removed from the cache and files deleted from the disk.
     */
    private synchronized void clean() {
        final HashSet<File> referencedFiles = new HashSet<File>();
        final long now = System.currentTimeMillis();

        // 1. Find the references to files that can be deleted
        {
            // Removing through this iterator keeps the Hashtable consistent while it is walked.
            Iterator<Uri> curKeyIt = mCacheMap.keySet().iterator();

            while (curKeyIt.hasNext()) {
                Uri uri = curKeyIt.next();
                boolean removeFromCacheMap = true;
                DownloadItem downloadItem = mCacheMap.get(uri);

                // Stream expired ?
                final long expirationTimestamp = downloadItem.getExpirationTimestamp();
                final File file = downloadItem.getCacheFile(false);


                if (downloadItem != null) {

                    boolean fileExists = downloadItem.cacheFileExists();
                    boolean fileExpired = expirationTimestamp < now;

                    if (!fileExists) {
                        Log.v("Download", "clean(): Cache file not found on disk: " + uri);
                    }

                    if (fileExpired) {
                        Log.v("Download", "clean(): Expired cache file: " + uri);
                    }

                    // Download in progress ?
                    if (downloadItem.isDownloading()) {
                        // Files still being written are kept on disk and in the map, whatever
                        // their expiry.
                        referencedFiles.add(file);
                        removeFromCacheMap = false;
                    }

                    // Cache file exist ? Is so, keep its reference
                    else if (fileExists && !fileExpired) {
                        referencedFiles.add(file);
                        removeFromCacheMap = false;
                    }
                }

                // Remove the obsolete entry
                if (removeFromCacheMap) {
                    curKeyIt.remove();
                }
            }
        }

        // 2. Delete unreferenced files
        {
            final List<File> filesOnDiskToDelete = new ArrayList<File>(Arrays.asList(mCacheDir.listFiles()));

            // Make a list of files to delete
            filesOnDiskToDelete.removeAll(referencedFiles);

            // The cache index should never be deleted
            filesOnDiskToDelete.remove(new File(getSavedCacheFilePath()));

            Iterator<File> fileIterator = filesOnDiskToDelete.iterator();
            while (fileIterator.hasNext()) {
                File fileToDelete = fileIterator.next();
                Log.v("Download", "clean(): Deleting cache file: " + fileToDelete.getAbsolutePath());
                // The index file was taken out of the list above, so a cleanup never loses the
                // saved map.
                fileToDelete.delete();
            }
        }
    }

    /**
     * Schedule a call to the {@link #verifySize()} cache in 1 second.
     */
    public synchronized void scheduleSizeVerification() {
        if (mSizeVerificationRunnable == null) {
            mSizeVerificationRunnable = new Runnable() {
                @Override
                public void run() {
                    verifySize();
                }
            };
        }

        // Clearing every pending post first makes repeated calls debounce, so verifySize runs
        // once, 1 second after the last call.
        mScheduledVerifySizeHandler.removeCallbacksAndMessages(null);
        // This runs on the main looper, so verifySize takes this object's lock on the main thread.
        mScheduledVerifySizeHandler.postDelayed(mSizeVerificationRunnable, 1000);
    }

    /**
     * Verify the size of the cache. If it exceeds its maximum size (mMaxSize), the cache is cleaned until:
     * <br/>
     * - Its size is less or equal to its clean size (mCleanSize). <br/>
     *
     */
    public synchronized void verifySize() {
        long totalCacheSize = 0;

        // Calculate the cache size
        Iterator<DownloadItem> curItemIt = mCacheMap.values().iterator();
        while (curItemIt.hasNext()) {
            DownloadItem curItem = curItemIt.next();
            // A missing file reports length 0, so it adds nothing to the total.
            totalCacheSize += curItem.getCacheFile(false).length();
        }

        // The cache size is bigger than the maximum, let's clear it
        if (totalCacheSize > mMaxSize) {
            Log.d("Download", "Maximum cache size exceeded: " + totalCacheSize + " / " + mMaxSize);

            final long now = System.currentTimeMillis();
            List<DownloadItem> sortedCachedFiles = new ArrayList<DownloadItem>(mCacheMap.values());

            // Sort by last-accessed timestamp. The most recent should be at the end of the list.
            Collections.sort(sortedCachedFiles, new Comparator<DownloadItem>() {
                @Override
                public int compare(DownloadItem lhs, DownloadItem rhs) {
                    int order = 0;
                    final boolean lhsExpired = lhs.getExpirationTimestamp() <= now;
                    final boolean rhsExpired = rhs.getExpirationTimestamp() <= now;
                    // Items with equal last-access times compare as equal when both or neither
                    // have expired.
                    if (lhs == rhs || (lhs.getLastAccessedTimestamp() == rhs.getLastAccessedTimestamp() && lhsExpired == rhsExpired)) {
                        order = 0;
                    } else {
                        // If the item is expired, "lhs" should be place at the beginning of the list
                        if (lhsExpired) {
                            // Sort by last-accessed timestamp
                            if (!rhsExpired || lhs.getLastAccessedTimestamp() < rhs.getLastAccessedTimestamp()) {
                                order = -1;
                            } else {
                                order = 1;
                            }
                        }

                        // If the item is not expired, it should be placed at the end of the list
                        // (among unexpired items, by last-accessed timestamp)
                        else {
                            if (!rhsExpired && lhs.getLastAccessedTimestamp() < rhs.getLastAccessedTimestamp()) {
                                order = -1;
                            } else {
                                order = 1;
                            }
                        }
                    }
                    return order;
                }
            });

            debugPrintDownloadedItemsList(mCacheMap.values(), sortedCachedFiles);

            // Remove the least recently used files
            Iterator<DownloadItem> curSortedCachedFileIt = sortedCachedFiles.iterator();
            // This stops once the total is at or below mCleanSize, or when the list runs out. For
            // example, with max 100, clean 80 and a total of 120, files are removed until the
            // total is 80 or less. Files still downloading are skipped, but their size stays in
            // the total.
            while (totalCacheSize > mCleanSize && curSortedCachedFileIt.hasNext()) {
                DownloadItem curSortedCachedFile = curSortedCachedFileIt.next();

                File curFile = curSortedCachedFile.getCacheFile(false);

                // Don't delete if the file is in use
                if (!curSortedCachedFile.isDownloading()) {
                    // The size is read before removeItem deletes the file, because length() would
                    // then return 0.
                    long fileSize = curFile.length();
                    Log.v("Download", "Removing cached file " + curFile.getAbsolutePath() + " (last access: " + curSortedCachedFile.getLastAccessedTimestamp());
                    if (removeItem(curSortedCachedFile.getUri())) {
                        totalCacheSize -= fileSize;
                    }
                }
            }

            Log.d("Download", "Cache cleaned. New size: " + totalCacheSize);
        }
    }

    private synchronized String getSavedCacheFilePath() {
        // The index is stored inside the cache directory, so clearDir on mCacheDir deletes it as
        // well.
        return mCacheDir + File.separator + "CachedItems";
    }

    public synchronized boolean save() {
        final File savedCacheFile = new File(getSavedCacheFilePath());
        FileOutputStream fileOutputStream = null;

        try {
            // The layout is an int entry count, then for each entry its Uri string and its
            // DownloadItem. load reads the entries back in this order. Any exception makes this
            // return false.
            fileOutputStream = new FileOutputStream(savedCacheFile);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);

            // Size
            objectOutputStream.writeInt(mCacheMap.size());

            // Data
            Iterator<Uri> curKeyIt = mCacheMap.keySet().iterator();
            while (curKeyIt.hasNext()) {
                Uri curKey = curKeyIt.next();
                DownloadItem curValue = mCacheMap.get(curKey);

                objectOutputStream.writeObject(curKey.toString());
                objectOutputStream.writeObject(curValue);
            }

            // Close the file
            objectOutputStream.close();
        } catch (Exception e) {
            // The file is closed on failure too
            closeFile(fileOutputStream);
            return false;
        }

        return true;
    }

    public synchronized boolean load() {
        // The cache directory must be resolved first, because the index path is built from
        // mCacheDir.
        prepareCacheDir();

        final File savedCacheFile = new File(getSavedCacheFilePath());
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(savedCacheFile);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            int size = objectInputStream.readInt();

            // The map is cleared only after the header is read. A missing or unreadable index
            // returns false with the map unchanged and skips clean().
            mCacheMap.clear();

            for (int i = 0; i < size; ++i) {
                Uri curKey = Uri.parse((String) objectInputStream.readObject());
                DownloadItem curValue = (DownloadItem) objectInputStream.readObject();

                mCacheMap.put(curKey, curValue);
            }
            objectInputStream.close();
        } catch (EOFException e) {
            // Do nothing (empty cache)
            closeFile(fileInputStream);
        } catch (Exception e) {
            // Do nothing
            closeFile(fileInputStream);
            return false;
        }

        // Entries whose files are gone or expired are dropped, and files not referenced by any
        // entry are deleted.
        clean();

        return true;
    }

    private static void closeFile(Closeable file) {
        if (file != null) {
            try {
                file.close();
            } catch (Exception ignored) {
            }
        }
    }

    private synchronized void debugPrintDownloadedItemsList(Collection<DownloadItem> unsortedList, Collection<DownloadItem> sortedList) {
    }
}
