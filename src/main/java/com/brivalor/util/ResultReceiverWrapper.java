/*
 * Forwards results sent to this ResultReceiver to a settable listener and passes itself as the
 * sender, so one listener can tell several receivers apart. A result that arrives while no
 * listener is set is dropped.
 */
package com.brivalor.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Wrapper for the ResultReceiver class.
 */
public class ResultReceiverWrapper extends ResultReceiver
{
    private OnReceiveResultListener mOnReceiveResultListener;

    public interface OnReceiveResultListener
    {
        public void onReceiveResult(ResultReceiverWrapper sender, int resultCode, Bundle resultData);
    }

    public ResultReceiverWrapper()
    {
        // new Handler() binds to the calling thread's Looper, so that thread must have a Looper
        // and results are delivered on it.
        this(new Handler());
    }

    public ResultReceiverWrapper(Handler handler)
    {
        super(handler);
    }

    public void setListener(OnReceiveResultListener listener)
    {
        mOnReceiveResultListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        if (mOnReceiveResultListener != null) {
            mOnReceiveResultListener.onReceiveResult(this, resultCode, resultData);
        }
    }
}
