/*
 * Steps the main activity through each widget that reports it should be displayed, plus the drawer
 * menu, saving a screenshot of the window for each. The constructor schedules the start, which
 * collects the widget bundles and shows the first screen. Each capture callback saves an image and
 * calls screenshotTaken, which picks the next screen and schedules another capture. The shared
 * index mCurrentWidgetIdx drives this: -1 means the drawer menu, and other values index the
 * collected bundles.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.brivalor.Widget;
import com.brivalor.WidgetManager;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;

public class PrintScreen {

    private MainActivity mMainActivity;
    private ArrayList<Bundle> mWidgetBundles = new ArrayList<Bundle>();
    private int mCurrentWidgetIdx;

    /**
     * Bound to the constructing thread's looper, so both runnables run there one after another;
     * release nulls it.
     */
    private Handler mHandler = new Handler();
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            printWidgetScreens();
        }
    };

    private Runnable mPrintRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                boolean drawerMenu = (mCurrentWidgetIdx < 0);
                String fileName = (drawerMenu) ? "AppMenu" : mMainActivity.getResources().getString(mWidgetBundles.get(mCurrentWidgetIdx).getInt("Label"));
                // For example, "News / Weather" becomes "News _ Weather" and then "News_Weather".
                fileName = fileName.replace('/', '_').replaceAll(" ", "");

                View view = mMainActivity.getWindow().getDecorView();
                if (view != null) {
                    view.setBackgroundResource(R.color.stdapp_background_dark);
                    ApplicationUtil.takeScreenShots(view, "Screenshots", fileName);

                    // The drawer is closed only after the capture, so the saved image shows it
                    // open.
                    if (drawerMenu) {
                        mMainActivity.closeDrawerMenu();
                    }

                    // Only reached on success; a null view or an exception skips it, so no next
                    // screen is scheduled here.
                    screenshotTaken();
                }
            }catch(Exception e)
            {
                Assert.fail(e);
            }
        }
    };


    protected PrintScreen(MainActivity mainActivity) {
        mMainActivity = mainActivity;

        // Waits 12 seconds before collecting widgets and showing the first screen.
        mHandler.postDelayed(mStartRunnable, 12000);
    }


    /**
     * Cancels any pending start or capture and drops the handler, ending the sequence.
     */
    private void release() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStartRunnable);
            mHandler.removeCallbacks(mPrintRunnable);
            mHandler = null;
            mStartRunnable = null;
            mPrintRunnable = null;
        }
    }


    private void printWidgetScreens() {
        addActiveWidgets();
        nextScreenshot();
    }


    private void nextScreenshot() {
        boolean drawerMenu = (mCurrentWidgetIdx < 0);
        // Wait before capturing; raised to 12 seconds for the four widget classes below.
        long delay = 1500;

        if (drawerMenu) {
            mMainActivity.openDrawerMenu();

        } else {
            int widgetCount = mWidgetBundles.size();
            // An out-of-range index, including any index into an empty list, returns without
            // scheduling a capture, so the run stops.
            if (mCurrentWidgetIdx < 0 || mCurrentWidgetIdx >= widgetCount)
                return;

            Bundle bundle = mWidgetBundles.get(mCurrentWidgetIdx);
            String className = bundle.getString("Class");

            if (className != null) {
                if (className.equals("com.brivalor.stdapp.MediaHistoryWidget") ||
                        className.equals("com.brivalor.stdapp.StationBrowserWidget") ||
                        className.equals("com.brivalor.stdapp.PodcastsWidget") ||
                        className.equals("com.brivalor.stdapp.NewsWidget")) {
                    delay = 12000;
                }
            }

            setActiveWidget(bundle);
        }

        mHandler.postDelayed(mPrintRunnable, delay);
        updateActionBarTitle(drawerMenu);
    }

    /**
     * For three widgets the order is 0, drawer (-1), 1, 2, then finish. With one widget it is 0,
     * drawer, then finish, since -1 is reset to 0 before the last-index check.
     */
    private void screenshotTaken() {
        // After the first widget, the drawer menu (index -1) is captured before moving on
        if(mCurrentWidgetIdx == 0){
            mCurrentWidgetIdx = -1;
            nextScreenshot();
        }
        else {
            if(mCurrentWidgetIdx == -1)
                mCurrentWidgetIdx = 0;

            if (mCurrentWidgetIdx == mWidgetBundles.size() - 1) {
                mMainActivity.getWidgetManager().selectWidgetByClassName("com.brivalor.stdapp.NowPlayingWidget");
                mMainActivity.getSupportActionBar().setTitle(R.string.tritonApp_nowPlaying_label);
                release();
            } else {
                ++(mCurrentWidgetIdx);
                nextScreenshot();
            }
        }

    }


    private void setActiveWidget(Bundle bundle) {
        WidgetManager widgetManager = mMainActivity.getWidgetManager();
        if (widgetManager != null) {
            String id = bundle.getString("Id");
            if (!StringUtil.isNullOrEmpty(id))
                widgetManager.selectWidgetById(id);
            else {
                String className = bundle.getString("Class");
                widgetManager.selectWidgetByClassName(className);
            }
        }
        mMainActivity.closeDrawerMenu();
    }


    /**
     * Keeps, in list order, the bundles whose widget can be instantiated and reports it should be
     * shown for the current app config and selected station.
     */
    private void addActiveWidgets() {
        ArrayList<Bundle> allWidgets = mMainActivity.getWidgetManager().getWidgetList();
        if (allWidgets != null) {
            Bundle appConfig = mMainActivity.getAppConfig();
            Bundle station = mMainActivity.getSelectedStation();

            for (Bundle bundle : allWidgets) {
                Widget widget = Widget.instantiateFromBundle(mMainActivity, bundle);
                if (widget != null && widget.shouldBeDisplayed(appConfig, station, bundle)) {
                    mWidgetBundles.add(bundle);
                }
            }
        }
    }


    private void updateActionBarTitle(boolean drawerMenu) {
        if (drawerMenu) {
            mMainActivity.getSupportActionBar().setTitle(mMainActivity.getApplicationInfo().labelRes);

        } else {
            int widgetLabelResId = mWidgetBundles.get(mCurrentWidgetIdx).getInt("Label");
            // A label id of zero or less leaves the previous title unchanged.
            if (widgetLabelResId > 0)
                mMainActivity.getSupportActionBar().setTitle(widgetLabelResId);
        }
    }
}
