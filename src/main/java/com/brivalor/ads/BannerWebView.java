/*
 * Shows an HTML ad page in a WebView for a station whose bundle has an http "AdBannerUri". loadAd
 * creates the WebView and its client once and loads the page only when the URI changes; reset
 * destroys the view and forgets the URI. The WebClient records whether the user touched the view
 * or pressed the D-pad center key. Only after such a click is a navigation sent to an external
 * browser, after which the banner page is reloaded. Page finishes and errors are reported to the
 * Banner base through notifyBannerLoaded and notifyBannerUnavailable.
 */
package com.brivalor.ads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivalor.util.Log;
import com.brivalor.util.NetUtil;

/**
 * Banner to display an HTML page.
 */
class BannerWebView extends Banner {

    /**
     * Fallback page for non-http URIs and after load errors; onPageFinished treats it as no ad.
     */
    protected static final Uri BLANK_URI = Uri.parse("about:blank");

    protected Uri mUri;
    protected WebView mWebView;
    protected WebClient mWebViewClient;


    private class WebClient extends WebViewClient implements View.OnTouchListener {

        /**
         * Set by a touch-down or a D-pad center press, and cleared whenever a page is loaded or
         * the browser is launched, so only the next navigation after a click leaves the app.
         */
        protected boolean mWebViewClicked;


        /**
         * Attaches itself as touch listener only if the web view exists; loadAd assigns mWebView
         * before calling createWebViewClient, so the listener is attached there.
         */
        WebClient() {
            if (mWebView != null)
                mWebView.setOnTouchListener(this);
        }


        @Override
        public synchronized boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            // Returning false lets the view handle the center key as a click; every other key
            // returns true, so the view does not handle it.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                mWebViewClicked = true;
                return false;
            }
            return true;
        }


        @Override
        public synchronized boolean onTouch(View webView, MotionEvent event) {
            boolean bConsumed = false;

            // Down and up pass through to the view; any other action, such as a move, is consumed
            // so the view does not receive it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mWebViewClicked = true;
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    bConsumed = true;
            }
            return bConsumed;
        }


        @Override
        public synchronized boolean shouldOverrideUrlLoading(WebView webView, String uriStr) {
            // Only user-initiated navigation opens the external browser
            if (mWebViewClicked) {
                launchBrowser(webView, uriStr);
                return true;
            }
            return false;
        }


        @Override
        public synchronized void onReceivedError(WebView webView, int errorCode, String description, String failingUriStr) {
            // The failing page is replaced by about:blank, whose finish reports the banner
            // unavailable again.
            notifyBannerUnavailable();
            Log.w(TAG, "Banner error: " + failingUriStr + " Description:" + description);
            loadUri(BLANK_URI);
        }


        @Override
        public synchronized void onPageFinished(WebView webView, String uriStr) {
            // A null URL or about:blank means no ad is showing.
            if (uriStr == null || uriStr.equalsIgnoreCase("about:blank"))
                notifyBannerUnavailable();
            else
                notifyBannerLoaded();
        }


        /**
         * The click flag is cleared first so that the reload done by loadPage is not itself sent
         * to the browser.
         */
        protected synchronized void launchBrowser(WebView webView, String externalUriStr) {
            mWebViewClicked = false;
            final Uri externalUri = Uri.parse(externalUriStr);

            Log.d(TAG, "Launching external browser: " + externalUri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, externalUri);
            getContext().startActivity(intent);

            // Reloads the banner URI so the view does not keep showing the clicked page.
            loadPage();
        }


        public void loadUri(Uri uri) {
            mWebViewClicked = false;
            // Anything that is not http, including null, becomes about:blank.
            if (!NetUtil.isHttpUri(uri))
                uri = BLANK_URI;

            if (mWebView != null) {
                Log.i(TAG, "Loading banner: " + uri);
                mWebView.loadUrl(uri.toString());
            }
        }
    }


    /**
     * Class reserved for Honeycomb (3.0) and newer.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("unused")
    private class WebClientV11 extends WebClient {


        WebClientV11() {
        }


        /**
         * Sees every resource request on a background thread, not only navigations. After a
         * click, the first page request opens the browser on the view's thread. Returning null
         * lets the view still load it.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public synchronized WebResourceResponse shouldInterceptRequest(final WebView webView, WebResourceRequest request) {
            if (mWebViewClicked && request.isForMainFrame()) {
                final String uriStr = request.getUrl().toString();
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        launchBrowser(webView, uriStr);
                    }
                });
            }

            return null;
        }
    }


    public BannerWebView(Context context) {
        super(context);
    }


    @Override
    public void resume() {
        if (mWebView != null)
            mWebView.onResume();
    }


    @Override
    public void pause() {
        if (mWebView != null)
            mWebView.onPause();
    }


    @Override
    public void destroy() {
        reset();
    }


    @Override
    public void loadStationAd(Bundle station) {
        // The station must not be null here; a missing or non-http URI removes any banner being
        // shown.
        Uri uri = station.getParcelable("AdBannerUri");
        if (NetUtil.isHttpUri(uri))
            loadAd(uri);
        else
            reset();
    }


    @SuppressLint("SetJavaScriptEnabled")
    protected void loadAd(Uri uri) {
        // The same URI as before does nothing, so repeated station updates do not reload the page.
        if (!NetUtil.equals(mUri, uri)) {
            mUri = uri;

            // Create the web view on first use
            if (mWebView == null && NetUtil.isHttpUri(uri)) {
                mWebView = new WebView(getContext());
                mWebView.setFocusable(false);
                mWebView.setHorizontalScrollBarEnabled(false);
                mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                mWebView.setVerticalScrollBarEnabled(false);

                mWebViewClient = createWebViewClient();
                mWebView.setWebViewClient(mWebViewClient);

                WebSettings settings = mWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportZoom(false);

                // setDisplayZoomControls exists only from API 11.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    settings.setDisplayZoomControls(false);

                addView(mWebView);
            }
            // Also runs when the view already exists, reusing it for the new URI; on an existing
            // view, a non-http URI such as null loads about:blank.
            loadPage();
        }
    }


    private void loadPage() {
        if (mWebViewClient != null)
            mWebViewClient.loadUri(mUri);
    }


    private void reset() {
        if (mWebView != null) {
            notifyBannerUnavailable();
            removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        // Clearing mUri makes the next loadAd with any URI count as a change.
        mUri = null;
    }


    /**
     * API 11 and newer get this client; from API 21 it handles shouldInterceptRequest as well.
     */
    private WebClient createWebViewClient() {
        // The older client has no request interception hook.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return new WebClientV11();
        else
            return new WebClient();
    }
}
