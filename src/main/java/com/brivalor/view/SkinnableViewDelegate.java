/*
 * Records a skinnable view's original background resource, background color and foreground colors
 * at construction, then listens for a local SKIN_UPDATED broadcast. On each broadcast it resets
 * the view to the recorded colors and asks TritonApp to skin it again, so a new skin starts from
 * the original look instead of stacking on the old one. The owning view must create the delegate
 * before it first skins itself, and must call onViewDetachedFromWindow to unregister the receiver
 * and drop the view reference.
 */
package com.brivalor.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

import com.brivalor.R;
import com.brivalor.TritonApp;
import com.brivalor.util.Assert;
import com.brivalor.util.ColorUtil;

/**
 * This class should be used to implement the Skinnable interface.
 */
public class SkinnableViewDelegate
{
    private BroadcastReceiver mSkinUpdatedReceiver;
    private View mSkinnableView;

    private int mInitialBackgroundRes;
    /**
     * Integer.MIN_VALUE means the original background was not a ColorDrawable, so no color is
     * restored on re-skin.
     */
    private int mInitialBackgroundColor = Integer.MIN_VALUE;

    private ColorStateList mInitialForegroundColors;

    public SkinnableViewDelegate(View skinnableView, AttributeSet attrs, int defStyle)
    {
        Assert.assertNotNull(skinnableView);
        // The cast to Skinnable in the receiver relies on this check.
        Assert.assertTrue(skinnableView instanceof Skinnable);

        mSkinnableView = skinnableView;

        // Remember the initial background so it can be restored before each skinning.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.TdView,
                defStyle, 0);

        // 0 when neither the layout nor the style gives an android:background.
        mInitialBackgroundRes = a.getResourceId(R.styleable.TdView_android_background, 0);
        a.recycle();

        Drawable bkgDrawable = mSkinnableView.getBackground();

        if (bkgDrawable instanceof ColorDrawable) {
            mInitialBackgroundColor = ColorUtil.getColor((ColorDrawable)bkgDrawable);
        }

        mInitialForegroundColors = ((Skinnable)skinnableView).getForegroundColors();

        registerSkinUpdatedReceiver();
    }

    public void onViewDetachedFromWindow()
    {
        if (mSkinUpdatedReceiver != null) {
            // Must run before mSkinnableView is cleared, because getContext() reads the context
            // from that view.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSkinUpdatedReceiver);
            mSkinUpdatedReceiver = null;
        }

        mSkinnableView = null;
    }

    /**
     * Get the initial background resource of the view.
     */
    public int getBackgroundResource()
    {
        return mInitialBackgroundRes;
    }

    private Context getContext()
    {
        return mSkinnableView.getContext();
    }

    private void registerSkinUpdatedReceiver()
    {
        mSkinUpdatedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Null after onViewDetachedFromWindow, in which case the broadcast is ignored.
                if (mSkinnableView != null) {
                    // Restore initial background color before skinning it.
                    if (mInitialBackgroundColor != Integer.MIN_VALUE) {
                        mSkinnableView.setBackgroundColor(mInitialBackgroundColor);
                    }

                    Skinnable skinnable = (Skinnable) mSkinnableView;
                    // Restore initial foreground color before skinning.
                    skinnable.setForegroundColor(mInitialForegroundColors);

                    // The application context must be a TritonApp, which does the actual skinning.
                    TritonApp app = (TritonApp) context.getApplicationContext();
                    app.skin(skinnable);
                }
            }

        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.TritonApp.action.SKIN_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSkinUpdatedReceiver, intentFilter);
    }
}
