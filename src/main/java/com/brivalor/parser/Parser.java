package com.brivalor.parser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.brivalor.net.DownloadItem;
import com.brivalor.net.DownloadService;
import com.brivalor.util.Assert;
import com.brivalor.util.NetUtil;
import com.brivalor.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Base class used for JSON and KML parser.
 */
public abstract class Parser {
    public final String TAG = getClass().getSimpleName();
    protected boolean mParsing;
    private Context mContext;
    protected ParserTask mParserAsyncTask;
    private ListenerHandler mListenerHandler;
    private BroadcastReceiver mDownloadReceiver;
    private IntentFilter mDownloadReceiverFilter;
    private Uri mUri;
    private String mStrToParse;
    /**
     * A result is sent to the listener as its ordinal in Message.what and decoded with values().
     * Never store an ordinal, because reordering the constants changes the numbers.
     */
    public enum Result {
        /** Parsing success.   */ SUCCESS,
        /** Parsing cancelled. */ CANCELLED,
        /** Download failed. */   DOWNLOAD_FAILED,
        /** Invalid URI. */       INVALID_URI,
        /** Network error. */     NETWORK_ERROR,
        /** Parsing error. */     PARSING_ERROR,
        /** Parsing I/O error. */ PARSING_IO_ERROR,
        /** URI not found. */     URI_NOT_FOUND,
        /** URI not set. */       URI_NOT_SET };


    /**
     * Contructor
     * @param context The context associated to the application or activity.
     */
    public Parser(Context context) {
        Assert.assertNotNull(TAG, context);

        mContext = context;

        // Download event receiver
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                final Bundle extras = intent.getExtras();
                final Uri uri = extras.getParcelable("com.brivalor.net.DownloadService.EXTRA_URI");

                // Broadcasts for another URI, or ones arriving after the parse ended, are ignored.
                // Unregistering before acting means at most one broadcast is handled per parse.
                if (uri != null && uri.equals(getUri()) && isParsing()) {
                    // Unregister the broadcast receiver
                    unregisterDownloadReceiver();

                    final String action = intent.getAction();
                    if (action.equals("com.brivalor.net.DownloadService.action.FILE_READY")) {
                        final DownloadItem downloadItem = (DownloadItem) extras.getSerializable("com.brivalor.net.DownloadService.EXTRA_SERIALIZABLE_DOWNLOAD_ITEM");
                        final File remoteFile = downloadItem.getCacheFile();

                        // The cached file is parsed in a new task, and its result comes back
                        // through onPostExecute.
                        mParserAsyncTask = createParserAsyncTask();
                        mParserAsyncTask.execute(remoteFile);
                    } else if (action.equals("com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE")) {
                        DownloadService.Result downloadError = (DownloadService.Result) extras.getSerializable("com.brivalor.net.DownloadService.EXTRA_ENUM_RESULT");
                        // A download failure skips parsing and is mapped to a parser Result.
                        final Result parserError = downloadToParserResult(downloadError);
                        onParseCompleted(parserError);
                    } else {
                        Assert.failUnhandledValue(TAG, action);
                    }
                }
            }
        };

        mDownloadReceiverFilter = new IntentFilter();
        mDownloadReceiverFilter.addAction("com.brivalor.net.DownloadService.action.FILE_READY");
        mDownloadReceiverFilter.addAction("com.brivalor.net.DownloadService.action.FILE_UNAVAILABLE");
    }


    /**
     * Release the parser and ensure that all allocated resources are freed.
     */
    public void release() {
        // cancel must run while mContext is still set, because unregistering the receiver needs
        // the context. The CANCELLED message it queues is then removed by releaseListenerHandler,
        // so the listener gets no callback on release.
        cancel();

        releaseAsyncTask();
        releaseListenerHandler();

        mContext = null;
        mDownloadReceiverFilter = null;
        mDownloadReceiver = null;
    }



    public final Uri getUri() {
        return mUri;
    }


    /**
     * Set the URI to parse. Cause cancel() to be called if the URI change.
     * @param value The URI of a JSON or KML config file.
     */
    public void setUri(Uri value) {
        // Changing the URI cancels the current parse and clears any string to parse. The two
        // setters keep URI and string mutually exclusive.
        if (NetUtil.equals(mUri, value) == false) {
            cancel();
            mStrToParse = null;
            mUri = value;
        }
    }

    public final String getStringToParse() {
        return mStrToParse;
    }

    public void setStringToParse(final String value) {
        // A new string cancels the current parse and clears the URI, mirroring setUri.
        if (StringUtil.equals(mStrToParse, value) == false) {
            cancel();
            mUri = null;
            mStrToParse = value;
        }
    }


    /**
     * @return Context instance.
     */
    public final Context getContext() {
        return mContext;
    }


    /**
     * @return TRUE if the parser is working, FALSE otherwise.
     */
    public boolean isParsing() {
        return mParsing;
    }


    /**
     * Start the asynchronous parsing.
     */
    public void parseAsync() {
        // Calls made while a parse is running are ignored.
        if (mParsing == false) {
            // Set before any branch so that onParseCompleted, which acts only while mParsing is
            // true, still reports URI_NOT_SET.
            mParsing = true;

            // String parsing
            final String parseString = getStringToParse();
            if (parseString != null) {
                // Parse it
                Log.i(TAG, "Start parsing string.");
                mParserAsyncTask = createParserAsyncTask();
                mParserAsyncTask.execute(parseString);
            } else {
                // URI parsing
                final Uri uri = getUri();
                // The receiver is registered before the download is requested, so an early
                // FILE_READY broadcast is not missed.
                if (uri == null) {
                    // URI not set, notify the listener
                    onParseCompleted(Result.URI_NOT_SET);
                } else {
                    // Register for file availability
                    registerDownloadReceiver();

                    // Start the download service
                    DownloadService.downloadConfigFile(mContext, uri, getDownloadUpdateFrequency());
                }
            }
        }
    }


    /**
     * @return A reference to the current {@link ParserListener} or NULL if is not set.
     */
    public final ParserListener getParserListener() {
        return mListenerHandler == null ? null : mListenerHandler.getParserListener();
    }


    /**
     * Sets the listener to notify when the import end.
     * Release the pending listener ({@link Handler})
     * @param value Listener to notify when the import end.
     */
    public void setParserListener(ParserListener value) {
        // Setting the same listener again does nothing. Replacing it discards results still queued
        // for the old listener.
        if (getParserListener() != value) {
            releaseListenerHandler();
            if (value != null)
                mListenerHandler = new ListenerHandler(this, value);
        }
    }


    /**
     * Cancel the import.
     */
    public void cancel() {
        // Has no effect when no parse is running.
        onParseCompleted(Result.CANCELLED);
    }

    /**
     * Define the policy regarding the download.
     * @return The download policy.
     */
    protected DownloadService.UpdateFrequency getDownloadUpdateFrequency() {
        return DownloadService.UpdateFrequency.ALWAYS;
    }

    protected void onParseCompleted(Result result) {
        onParseCompleted(result, null);
    }

    protected void onParseCompleted(Result result, Bundle parsedData) {
        // The mParsing guard makes this run at most once per parse, whichever of cancel, download
        // failure or task completion comes first.
        if (mParsing) {
            mParsing = false;

            // Success and cancellation are logged at info level, failures as warnings
            if ((result == Result.SUCCESS) || (result == Result.CANCELLED)) {
                Log.i(TAG, result + ": " + mUri);
            } else {
                Log.w(TAG, result + ": " + mUri);
            }

            if(result == Result.SUCCESS && parsedData != null){
                // Data is synced before the listener message is queued, so the listener sees the
                // synced state.
                syncTaskData(parsedData);
            }

            unregisterDownloadReceiver();

            releaseAsyncTask();

            if (mListenerHandler != null) {
                // Undelivered older results are dropped so only the latest one reaches the
                // listener.
                mListenerHandler.removeCallbacksAndMessages(null);
                // Delivery is asynchronous through the handler's looper, never inside this call.
                Message msg = mListenerHandler.obtainMessage();
                msg.what = result.ordinal();
                mListenerHandler.sendMessage(msg);
            }
        }
    }


    /**
     * Implements all the parsing job in a background thread.
     */
    public static abstract class ParserTask extends AsyncTask<Object, Void, Bundle> {
        protected File mContentFile;
        protected String mContentStr;
        // Initialized before mParserRef is set, so the key uses the task's class name
        protected final String KEY_ENUM_RESULT = getTag() + "Result";
        /**
         * A weak reference, so a running task does not keep a released parser alive.
         */
        private final WeakReference<Parser> mParserRef;


        /**
         * Constructor
         *
         * @param parser The parser that creates this parser task.
         */
        public ParserTask(Parser parser) {
            mParserRef = new WeakReference<>(parser);
        }


        @Override
        protected final Bundle doInBackground(Object... arg) {
            simulateSlowNetwork();

            // Validates the parser argument
            if (arg[0] instanceof File) {
                // arg[0] must be a File or a String. Anything else is reported through
                // Assert.fail.
                mContentFile = (File) arg[0];
            } else if (arg[0] instanceof String) {
                mContentStr = (String) arg[0];
            } else {
                Assert.fail(getTag(), "The parser arg is neither a file or a string.");
            }

            // Parse the content
            final Bundle dataBundle = doInBackgroundParse(arg);

            // Validates the result from the background parsing
            Assert.assertNotNull(getTag(), dataBundle);
            // Every doInBackgroundParse implementation must store a Result under KEY_ENUM_RESULT,
            // even on failure.
            Assert.assertTrue(getTag(), dataBundle.containsKey(KEY_ENUM_RESULT));

            // Local override of the parsing result
            if (isCancelled()) {
                // A task cancelled while parsing reports CANCELLED, whatever the parse returned.
                dataBundle.putSerializable(KEY_ENUM_RESULT, Result.CANCELLED);
            }

            return dataBundle;
        }


        @Override
        protected void onPostExecute(Bundle dataBundle) {
            final Parser parser = getParser();
            // Nothing is reported if the parser was collected or the task was cancelled. A
            // CANCELLED result is also skipped, because onParseCompleted already reported the
            // cancellation.
            if (parser != null && isCancelled() == false) {
                final Result result = (Result) dataBundle.getSerializable(KEY_ENUM_RESULT);
                if (result != Result.CANCELLED) {
                    parser.onParseCompleted(result, dataBundle);
                }
            }
        }


        /**
         * @param arg The argument sent to doInBackground(Objects...).
         * @return The result of the parsing.
         */
        protected abstract Bundle doInBackgroundParse(Object... arg);


        /**
         * Hook for subclasses to delay the background work. It does nothing by default.
         */
        protected void simulateSlowNetwork() {
            // Do nothing
        }


        /**
         * I/O failures map to PARSING_IO_ERROR. Other exceptions map to PARSING_ERROR.
         */
        protected Bundle onException(IOException e) {
            Log.e(getTag(), e.toString());
            return createEmptyDataBundle(Result.PARSING_IO_ERROR);
        }


        protected Bundle onException(Exception e) {
            Log.e(getTag(), e.toString());
            return createEmptyDataBundle(Result.PARSING_ERROR);
        }

        protected Bundle createEmptyDataBundle(final Result result) {
            final Bundle dataBundle = new Bundle();
            dataBundle.putSerializable(KEY_ENUM_RESULT, result);
            return dataBundle;
        }


        protected Context getContext() {
            Parser parser = getParser();
            return parser == null ? null : parser.getContext();
        }


        protected String getTag() {
            Parser parser = getParser();
            // Falls back to the task's class name once the parser is gone, so a log tag is always
            // available.
            return parser == null ? getClass().getSimpleName() : parser.TAG;
        }


        private Parser getParser() {
            return (mParserRef == null) ? null : mParserRef.get();
        }
    }

    /**
     * Called only on SUCCESS with non-null data, from onParseCompleted, before the listener is
     * notified.
     */
    protected abstract void syncTaskData(final Bundle data);


    /**
     * Listener for KML file parsing terminaison.
     */
    public interface ParserListener {
        /**
         * Event called when the parsing succeeded.
         * @param parser The parser that fires the event.
         */
        void onParseSuccess(Parser parser);

        /**
         * Event called when the parsing failed.
         * @param parser The parser that fires the event.
         * @param result The parsing error.
         */
        void onParseFailed(Parser parser, Result result);

        /**
         * Event called when the parser cancel the parsing task.
         * @param parser The parser that fires the event.
         */
        void onParseCancelled(Parser parser);
    }


    @SuppressWarnings("ConstantConditions")
    private static Result downloadToParserResult(DownloadService.Result downloadResult) {
        Result result;

        // A null download result throws NullPointerException here. Any value not listed becomes
        // DOWNLOAD_FAILED.
        switch (downloadResult) {
            case ERROR_NETWORK_UNREACHABLE:
                result = Result.NETWORK_ERROR;
                break;

            case ERROR_URI_NOT_FOUND:
                result = Result.URI_NOT_FOUND;
                break;

            case ERROR_INVALID_URI:
                result = Result.INVALID_URI;
                break;

            default:
                result = Result.DOWNLOAD_FAILED;
                break;
        }
        return result;
    }


    /**
     * Must return a new task on every call, because an AsyncTask can be executed only once.
     */
    protected abstract ParserTask createParserAsyncTask();


    /**
     * Broadcast the state of the parsing. The states could be: SUCCESS, CANCELLED, URI_NOT_FOUND,
     * INVALID_URI, NETWORK_ERROR, DOWNLOAD_FAILED, PARSING_ERROR and PARSING_IO_ERROR.
     */
    private static class ListenerHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the parser alive. Messages for a
         * collected parser are dropped.
         */
        final WeakReference<Parser> mParserRef;
        final ParserListener mListener;

        ListenerHandler(Parser parser, ParserListener listener) {
            Assert.assertNotNull(listener);
            mParserRef = new WeakReference<>(parser);
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            final Parser parser = (mParserRef == null ? null : mParserRef.get());
            if (parser != null && mListener != null) {
                // Decodes the ordinal sent by onParseCompleted.
                Result result = Result.values()[msg.what];

                switch (result) {
                    case SUCCESS: mListener.onParseSuccess(parser); break;
                    case CANCELLED: mListener.onParseCancelled(parser); break;
                    default: mListener.onParseFailed(parser, result); break;
                }
            }
        }

        public ParserListener getParserListener() {
            return mListener;
        }
    }


    /**
     * Release pending listener.
     */
    private void releaseListenerHandler() {
        if (mListenerHandler != null) {
            mListenerHandler.removeCallbacksAndMessages(null);
            mListenerHandler = null;
        }
    }


    /**
     * Release pending async task.
     */
    private void releaseAsyncTask() {
        if (mParserAsyncTask != null) {
            // After cancel, the task's onPostExecute is not delivered.
            mParserAsyncTask.cancel(true);
            mParserAsyncTask = null;
        }
    }


    /**
     * Register the local broadcast receiver.
     */
    private void registerDownloadReceiver() {
        // After release these fields are null, so registering does nothing.
        if (mDownloadReceiver != null && mDownloadReceiverFilter != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadReceiver, mDownloadReceiverFilter);
        }
    }


    /**
     * Unregister the local broadcast receiver.
     */
    private void unregisterDownloadReceiver() {
        // Once release has nulled the receiver this is skipped, so it never runs with a null
        // context.
        if (mDownloadReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadReceiver);
        }
    }
}
