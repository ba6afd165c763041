package com.brivalor.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.util.Assert;
import com.brivalor.util.Log;
import com.brivalor.util.NetUtil;
import com.brivalor.util.StringUtil;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Service that downloads files requested with the function "download(uri, expirationDelay)" and
 * keep a copy in a local cache to avoid unnecessary downloads.
 */
public class DownloadService extends Service {

    /**
     * Also the tag of the directory under each cache root, giving "<cache
     * dir>/Download/<CacheType>".
     */
    private static final String LOGTAG = "Download";
    private static final String PACKAGE_NAME = "com.brivalor.net";
    private static final String ACTION_DOWNLOAD = PACKAGE_NAME + ".DownloadService.action.DOWNLOAD";
    private static final String ACTION_FILE_READY = PACKAGE_NAME + ".DownloadService.action.FILE_READY";
    private static final String ACTION_FILE_UNAVAILABLE = PACKAGE_NAME + ".DownloadService.action.FILE_UNAVAILABLE";
    private static final String EXTRA_URI = PACKAGE_NAME + ".DownloadService.EXTRA_URI";
    private static final String EXTRA_ENUM_UPDATE_FREQUENCY = PACKAGE_NAME + ".DownloadService.EXTRA_ENUM_UPDATE_FREQUENCY";
    private static final String EXTRA_ENUM_CACHE_TYPE = PACKAGE_NAME + ".DownloadService.EXTRA_ENUM_CACHE_TYPE";
    private static final String EXTRA_LONG_EXPIRATION_DELAY_MS = PACKAGE_NAME + ".DownloadService.EXTRA_LONG_EXPIRATION_DELAY_MS";
    private static final String EXTRA_SERIALIZABLE_DOWNLOAD_ITEM = PACKAGE_NAME + ".DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM";
    private static final String EXTRA_ENUM_RESULT = PACKAGE_NAME + ".DownloadService.EXTRA_ENUM_RESULT";
    // Disk size constants
    //================================================================================================

    private static final long DISK_MIN_ASSETS_SIZE = 20971520L;
    private static final long DISK_TRIM_ASSETS_SIZE = 14680064L;
    //================================================================================================
    private static final int DOWNLOAD_THREAD_COUNT = 4;
    /**
     * Config files cache: max size 1363148 bytes (about 1.3 MiB), clean size 1048576 bytes (1
     * MiB).
     */
    private static final long DISK_MIN_CONFIGFILES_SIZE = 1363148L;
    private static final long DISK_TRIM_CONFIGFILES_SIZE = 1048576L;
    /**
     * Shared by every download thread. Items come out in QueueItem.compareTo order, not insertion
     * order.
     */
    private final BlockingQueue<QueueItem> mBlockingQueue = new PriorityBlockingQueue<>();
    private Thread[] mDownloadThread = new Thread[DOWNLOAD_THREAD_COUNT];
    private LocalBroadcastManager mLocalBroadcastManager;
    private DownloadCache[] mCaches;

    /**
     * Stops the download service.
     *
     * @param context Application context.
     */
    public static void stopService(Context context) {
        Intent i = new Intent(context, DownloadService.class);
        context.stopService(i);
    }

    /**
     * Download a file from an URI and keep a cache.
     * You receive a notification with your BroadcastReceiver when the file is ready.<br>
     * The ACTION_FILE_READY "com.brivalor.net.DownloadService.action.FILE_READY" is for successful download
     * and ACTION_FILE_UNAVAILABLE "com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE", otherwise.
     *
     * @param context Application context.
     * @param uri     The URI of the file to be downloaded.
     */
    private static Intent download(Context context, Uri uri, UpdateFrequency updateFrequency, CacheType cacheType) {
        // Long.MAX_VALUE is the no-expiration marker. The next overload turns it into 0 before it
        // is sent.
        return download(context, uri, updateFrequency, cacheType, Long.MAX_VALUE);
    }

    /**
     * Download a file from an URI and keep a cache.
     * You receive a notification with your BroadcastReceiver when the file is ready.<br>
     * The ACTION_FILE_READY "com.brivalor.net.DownloadService.action.FILE_READY" is for successful download
     * and ACTION_FILE_UNAVAILABLE "com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE", otherwise.
     *
     * @param context         Application context.
     * @param uri             The URI of the file to be downloaded.
     * @param expirationDelay Set the expiration date of the file in milliseconds from now.
     */
    private static Intent download(Context context, Uri uri, UpdateFrequency updateFrequency, CacheType cacheType, long expirationDelay) {

        // No expiration is sent as a delay of 0
        if (expirationDelay == Long.MAX_VALUE) {
            // The worker treats any delay <= 0 as "never expires" and stores Long.MAX_VALUE as the
            // timestamp.
            expirationDelay = 0;
        }

        Assert.assertNotNull(context);
        Intent i = new Intent(context, DownloadService.class);
        i.setAction(ACTION_DOWNLOAD);
        i.putExtra(EXTRA_URI, uri);
        i.putExtra(EXTRA_ENUM_UPDATE_FREQUENCY, updateFrequency);
        i.putExtra(EXTRA_ENUM_CACHE_TYPE, cacheType);
        i.putExtra(EXTRA_LONG_EXPIRATION_DELAY_MS, expirationDelay);
        // The first call creates the service, which runs onCreate before this intent reaches
        // onStartCommand.
        context.startService(i);
        // This is the start intent, not a result. The outcome arrives later as a local broadcast
        // carrying the same EXTRA_URI.
        return i;
    }

    /**
     * Download a file from an URI and keep a cache.
     * You receive a notification with your BroadcastReceiver when the file is ready.<br>
     * The ACTION_FILE_READY "com.brivalor.net.DownloadService.action.FILE_READY" is for successful download
     * and ACTION_FILE_UNAVAILABLE "com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE", otherwise.
     *
     * @param context         Application context.
     * @param uri             The URI of the file to be downloaded.
     */
    public static Intent downloadAsset(Context context, Uri uri, UpdateFrequency updateFrequency) {
        return download(context, uri, updateFrequency, CacheType.ASSETS);
    }

    /**
     * Download an asset from an URI and keep a cache.
     *
     * @param context         Application context.
     * @param uri             The URI of the file to be downloaded.
     * @param expirationDelay Set the expiration date of the file in milliseconds from now.
     */
    public static Intent downloadAsset(Context context, Uri uri, UpdateFrequency updateFrequency, long expirationDelay) {
        return download(context, uri, updateFrequency, CacheType.ASSETS, expirationDelay);
    }

    /**
     * Download a configuration file from an URI and keep a cache and use the device's internal storage.<br>
     * NOTE: Whenever possible, you should use downloadAsset because the device's external storage.
     *
     * @param context Application context.
     * @param uri     The URI of the file to be downloaded.
     */
    public static Intent downloadConfigFile(Context context, Uri uri, UpdateFrequency updateFrequency) {
        // Config files get no expiration delay, and their cache lives only in internal storage.
        return download(context, uri, updateFrequency, CacheType.CONFIGFILES);
    }

    /**
     * Entry point for initialization.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Start the download threads
        for (int i = 0; i < DOWNLOAD_THREAD_COUNT; ++i) {
            // Threads start before the caches exist. They block on the empty queue, and items are
            // only queued from onStartCommand, which runs after onCreate.
            mDownloadThread[i] = new Thread(new DownloadRunnable(this), "DownloadThread" + i);
            mDownloadThread[i].start();
        }

        // Initialize the download caches
        initCaches();
    }

    /**
     * Entry point for cleanup.
     */
    @Override
    public void onDestroy() {

        // Stop the download threads
        for (Thread t : mDownloadThread) {
            // Interrupting makes the blocking take() throw, which ends the worker loop. Joining
            // ensures no worker still touches mCaches when it is cleared below.
            t.interrupt();
            try {
                t.join();
            } catch (Exception ignored) {
            }
        }

        // Save the cache items to disk
        new SaveCachesTask().execute(mCaches);

        // Memory cleanup
        mBlockingQueue.clear();
        // The save task already holds the array, so clearing the field does not affect the save.
        mCaches = null;
        mDownloadThread = null;
        mLocalBroadcastManager = null;

        super.onDestroy();
    }

    /**
     * Execute a service request. The "Intent intent" is assumed to contains an action (a string identifying the requested action) and some extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY restarts come back with a null intent. Nothing is queued then.
        if (intent == null) {
            Log.e(LOGTAG, "Starting service with a null intent.");
        } else {
            String actionStr = intent.getAction();
            if (actionStr.equals(DownloadService.ACTION_DOWNLOAD)) {
                addToDownloadQueue(intent);
            } else {
                Assert.fail(LOGTAG, "Unknown action: " + actionStr);
            }
        }

        // If the system kills the service after onStartCommand() returns,
        // recreate the service and call onStartCommand(), but do not redeliver
        // the last intent.
        return START_STICKY;
    }

    /**
     * Clients can bind the service. This service does not support binding, so we return a null binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Initializes all the caches.
     */
    private void initCaches() {

        // mCaches is indexed by CacheType ordinal. Reordering the enum reorders the array, not the
        // lookups.
        int cacheTypeCount = CacheType.values().length;
        mCaches = new DownloadCache[cacheTypeCount];

        for (CacheType curCacheType : CacheType.values()) {

            DownloadCache cache = new DownloadCache();
            mCaches[curCacheType.ordinal()] = cache;
            // For ASSETS this gives "/Download/ASSETS", which is appended to each root directory.
            String relCachePath = File.separator + LOGTAG + File.separator + curCacheType;

            switch (curCacheType) {

                case CONFIGFILES:
                    // Config files stay in internal storage only, with no fallback directory.
                    cache.setPrimaryDir(new File(getCacheDir().getAbsolutePath() + relCachePath));
                    cache.setSecondaryDir(null);
                    cache.setMaxSize(DISK_MIN_CONFIGFILES_SIZE);
                    cache.setCleanSize(DISK_TRIM_CONFIGFILES_SIZE);
                    break;

                case ASSETS:
                    File externalCacheDir = getExternalCacheDir();
                    // getExternalCacheDir returns null when shared storage is unavailable. The
                    // primary directory is then not set, and the internal directory remains as
                    // secondary.
                    if (externalCacheDir != null) {
                        cache.setPrimaryDir(new File(externalCacheDir.getAbsolutePath() + relCachePath));
                    }
                    cache.setSecondaryDir(new File(getCacheDir().getAbsolutePath() + relCachePath));
                    cache.setMaxSize(DISK_MIN_ASSETS_SIZE);
                    cache.setCleanSize(DISK_TRIM_ASSETS_SIZE);
                    break;
            }

            // A cache whose index can't be loaded starts empty rather than failing the service.
            if (!cache.load()) {
                cache.clear();
            }
        }
    }

    private void addToDownloadQueue(Intent intent) {

        Uri uri = intent.getParcelableExtra(EXTRA_URI);
        long expirationDelay = intent.getLongExtra(EXTRA_LONG_EXPIRATION_DELAY_MS, Long.MAX_VALUE);
        UpdateFrequency updateFrequency = (UpdateFrequency) intent.getSerializableExtra(EXTRA_ENUM_UPDATE_FREQUENCY);
        CacheType cacheType = (CacheType) intent.getSerializableExtra(EXTRA_ENUM_CACHE_TYPE);

        // Rejected before the cache is consulted. The failure broadcast has no item, so its logged
        // path is "unknown".
        if (!NetUtil.isHttpUri(uri)) {
            notifyDownloadFailed(uri, null, Result.ERROR_INVALID_URI);
        } else {

            // Add to the download queue if it is not already there
            QueueItem queueItem = new QueueItem(uri, cacheType, expirationDelay);
            if (!mBlockingQueue.contains(queueItem)) {

                // Check if the URI is already in the cache
                DownloadCache cache = mCaches[cacheType.ordinal()];
                DownloadItem downloadItem = cache.getItem(uri);
                if (downloadItem != null) {

                    downloadItem.getCacheFile(true);

                    // A worker already owns this URI and will broadcast the result, so no second
                    // request is queued.
                    if (downloadItem.isDownloading()) {
                        return; // Updating it, nothing more to do
                    } else if (updateFrequency == UpdateFrequency.NEVER) {
                        notifyDownloadSuccess(uri, downloadItem, Result.SUCCESS_FROM_CACHE_UPDATE_NOT_CHECKED);
                        return;
                    }
                }

                try {
                    Log.i(LOGTAG, "Add to queue: " + uri);
                    // PriorityBlockingQueue is unbounded, so put never waits for space.
                    mBlockingQueue.put(queueItem); // Put an item in the download queue
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Notify the success of a download request.
     */
    private void notifyDownloadSuccess(Uri uri, DownloadItem item, Result result) {
        Log.i(LOGTAG, result.toString() + ": '" + uri + "' --> '" + getDownloadItemLocalPath(item) + "'");
        broadcastAction(ACTION_FILE_READY, uri, item, result);
    }

    /**
     * Notify the failure of a download request.
     */
    private void notifyDownloadFailed(Uri uri, DownloadItem item, Result result) {
        Log.w(LOGTAG, result.toString() + ": '" + uri + "' --> '" + getDownloadItemLocalPath(item) + "'");
        broadcastAction(ACTION_FILE_UNAVAILABLE, uri, item, result);
    }

    /**
     * Returns the path to the file specified without verifying if the file exists or not.<br>
     * Returns "unknown" if the downloadItem is null.
     */
    private static String getDownloadItemLocalPath(DownloadItem item) {

        String localPath = "unknown";

        if (item != null) {
            File localFile = item.getCacheFile();
            if (localFile != null) {
                localPath = localFile.getAbsolutePath();
            }
        }

        return localPath;
    }

    /**
     * Sends a LocalBroadcastManager with the specified action name. [ACTION_FILE_READY|ACTION_FILE_UNAVAILABLE]
     */
    private void broadcastAction(String action, Uri uri, DownloadItem item, Result downloadResult) {

        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_URI, uri);
        intent.putExtra(EXTRA_SERIALIZABLE_DOWNLOAD_ITEM, item);
        intent.putExtra(EXTRA_ENUM_RESULT, downloadResult);
        // Local broadcasts stay inside this process. Receivers must register through
        // LocalBroadcastManager, not Context.registerReceiver.
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates a file name using the MD5 signature of an Uri and removing invalid filesystem chars
     */
    private static String createFileName(Uri uri) {
        // The name depends only on the URI string, so a URI maps to the same cache file every run.
        String md5FileName = StringUtil.hashMd5(uri.toString());
        return StringUtil.removeFileNameInvalidChars(md5FileName);
    }

    /**
     * Converts a HttpDownloader.DownloadResult to a DownloadService.Result.
     */
    private static Result downloaderResultToServiceResult(HttpDownloader.DownloadResult downloadResult) {

        Result result;

        switch (downloadResult) {
            case ALREADY_UP_TO_DATE:
                result = Result.SUCCESS_FROM_CACHE_UP_TO_DATE;
                break;

            case DOWNLOADED:
                result = Result.SUCCESS_DOWNLOADED;
                break;

            case UPDATED:
                result = Result.SUCCESS_CACHE_UPDATED;
                break;

            case ERROR_MALFORMED_URL:
                result = Result.ERROR_INVALID_URI;
                break;

            case ERROR_NETWORK_UNREACHABLE:
                result = Result.ERROR_NETWORK_UNREACHABLE;
                break;

            case ERROR_URL_NOT_FOUND:
                result = Result.ERROR_URI_NOT_FOUND;
                break;

            case ERROR_LOCAL_FILE_ACCESS:
                result = Result.ERROR_LOCAL_FILE_ACCESS;
                break;

            case ERROR_TIMOUT:
                result = Result.ERROR_DOWNLOAD_TIMEOUT;
                break;

            // Covers HttpDownloader's ERROR_UNKNOWN, the only value not mapped above.
            default:
                result = Result.ERROR_DOWNLOAD;
        }

        return result;
    }

    /**
     * DownloadCache save task. Used to save all caches when the service stops.
     */
    private static class SaveCachesTask extends AsyncTask<DownloadCache, Void, Void> {

        @Override
        protected Void doInBackground(DownloadCache... caches) {

            for (DownloadCache cache : caches) {
                // A cache whose index can't be written is cleared.
                if (!cache.save())
                    cache.clear();
            }

            return null;
        }
    }

    /**
     * A Runnable that downloads files added in the Download Service download queue.
     */
    private static class DownloadRunnable implements Runnable {

        private DownloadService mDownloadService;

        public DownloadRunnable(DownloadService downloadService) {
            mDownloadService = downloadService;
        }

        public void run() {

            try {
                // Runs until onDestroy interrupts the thread, either here or inside take().
                while (!Thread.interrupted()) {

                    // Take the next item from the download queue
                    QueueItem queueItem = mDownloadService.mBlockingQueue.take();
                    Uri uri = queueItem.getUri();
                    DownloadCache cache = mDownloadService.mCaches[queueItem.getCacheType().ordinal()];

                    // Get the corresponding DownloadItem from the cache
                    // or create a new entry if none is found
                    DownloadItem downloadItem;
                    // Held on the cache from the lookup to the mark, so two workers never both
                    // take the same URI as idle or missing.
                    synchronized (cache) {
                        downloadItem = cache.getItem(uri);
                        if (downloadItem == null) {

                            // Create a new cache item
                            downloadItem = new DownloadItem();
                            downloadItem.setUri(uri);
                            downloadItem.setCacheFile(cache.getCacheDir(), createFileName(uri));
                            // Marked before it is added, so other workers and addToDownloadQueue never
                            // see this entry as idle.
                            downloadItem.setDownloading(true);
                            cache.addItem(downloadItem);

                        } else if (downloadItem.isDownloading()) {
                            // Another worker holds this URI. Its broadcast answers this request too,
                            // and it clears the flag, so this path must not.
                            continue; // Updating the file, don't even check if it is already downloaded

                        } else {
                            downloadItem.setDownloading(true);
                        }
                    }

                    // Synchronize the file with the network
                    // ------------------------------------------------------------------------
                    HttpDownloader.DownloadResult httpDownloaderResult = HttpDownloader.download(uri, downloadItem);

                    // Converts the DownloadResult to a DownloadService.Result that is easier to understand.
                    Result downloadServiceResult = downloaderResultToServiceResult(httpDownloaderResult);

                    // Notify the app of the result
                    // ------------------------------------------------------------------------
                    switch (downloadServiceResult) {
                        case SUCCESS_FROM_CACHE_UP_TO_DATE:
                        case SUCCESS_FROM_CACHE_UPDATE_NOT_CHECKED:
                            mDownloadService.notifyDownloadSuccess(uri, downloadItem, downloadServiceResult);
                            break;

                        case ERROR_DOWNLOAD:
                        case ERROR_DOWNLOAD_TIMEOUT:
                        case ERROR_INVALID_URI:
                        case ERROR_NETWORK_UNREACHABLE:
                        case ERROR_URI_NOT_FOUND:
                        case ERROR_LOCAL_FILE_ACCESS:
                            // Failed entries leave the cache, so the next request for the URI
                            // downloads it again.
                            cache.removeItem(uri);
                            mDownloadService.notifyDownloadFailed(uri, downloadItem, downloadServiceResult);
                            break;

                        case SUCCESS_CACHE_UPDATED:
                        case SUCCESS_DOWNLOADED:

                            // Set the expiration date
                            long expirationDelay = queueItem.getExpirationDelay();
                            // The expiry counts from when the download finished, not when it was
                            // requested. Example: a 60000 ms delay expires one minute after this
                            // line.
                            if (expirationDelay > 0) {
                                downloadItem.setExpirationTimestamp(System.currentTimeMillis() + expirationDelay);
                            } else {
                                downloadItem.setExpirationTimestamp(Long.MAX_VALUE);
                            }

                            mDownloadService.notifyDownloadSuccess(uri, downloadItem, downloadServiceResult);

                            // Verify cache size after a download
                            cache.scheduleSizeVerification();
                            break;

                        default:
                            Assert.failUnhandledValue(LOGTAG, downloadServiceResult);
                    }

                    // Reached for every result except the continue above, so the entry becomes
                    // requestable again.
                    downloadItem.setDownloading(false);
                }
            } catch (InterruptedException ignoredException) {
                mDownloadService = null;
            }
        }
    }

    /**
     * Keeps track of item already queued in the Blocking Queue.
     */
    private static final class QueueItem implements Comparable<QueueItem> {

        private final Uri mUri;
        private final CacheType mCacheType;
        private final long mExpirationDelay;

        QueueItem(Uri uri, CacheType cacheType, long expirationDelay) {
            mUri = uri;
            mCacheType = cacheType;
            mExpirationDelay = expirationDelay;
        }

        public Uri getUri() {
            return mUri;
        }

        public CacheType getCacheType() {
            return mCacheType;
        }

        public long getExpirationDelay() {
            return mExpirationDelay;
        }

        /**
         * Items of the same cache type are ordered by URI, so the order holds both ways.
         */
        public int compareTo(QueueItem another) {

            int result = 1;

            if (mCacheType == another.getCacheType()) {
                if (NetUtil.equals(mUri, another.getUri())) {
                    result = 0;
                } else {
                    result = mUri.compareTo(another.getUri());
                }
            } else if (mCacheType != CacheType.CONFIGFILES) {
                result = -1;
            }

            return result;
        }

        /**
         * The same URI in the same cache, so the queue's contains finds a request already queued.
         */
        @Override
        public boolean equals(Object another) {
            return another instanceof QueueItem && compareTo((QueueItem) another) == 0;
        }

        @Override
        public int hashCode() {
            return mUri.hashCode();
        }
    }

    /**
     * Download service's result.
     */
    public static enum Result {
        SUCCESS_CACHE_UPDATED,
        SUCCESS_DOWNLOADED,
        SUCCESS_FROM_CACHE_UPDATE_NOT_CHECKED,
        SUCCESS_FROM_CACHE_UP_TO_DATE,
        ERROR_DOWNLOAD,
        ERROR_DOWNLOAD_TIMEOUT,
        ERROR_INVALID_URI,
        ERROR_LOCAL_FILE_ACCESS,
        ERROR_NETWORK_UNREACHABLE,
        ERROR_URI_NOT_FOUND
    }

    public static enum UpdateFrequency {
        NEVER,
        ALWAYS
    }

    public static enum CacheType {
        CONFIGFILES,
        ASSETS
    }


}
