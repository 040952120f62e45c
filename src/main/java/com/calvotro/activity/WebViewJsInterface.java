/*
 * Gives the page's JavaScript four calls, each forwarding straight to the WebViewActivity that
 * registered this object; WebView runs them on its own background thread, not the UI thread.
 */
package com.calvotro.activity;

import android.webkit.JavascriptInterface;

public class WebViewJsInterface {

    private final WebViewActivity webViewActivity;

    public WebViewJsInterface(WebViewActivity activity) {
        webViewActivity = activity;
    }

    @JavascriptInterface
    public void getRegistrationId() {
        webViewActivity.getRegistrationId();
    }

    @JavascriptInterface
    public void lockSlide() {
        webViewActivity.lockSlide();
    }

    @JavascriptInterface
    public void unlockSlide() {
        webViewActivity.unlockSlide();
    }

    @JavascriptInterface
    public void setBadgeCounter(int value) {
        webViewActivity.setBadgeCounter(value);
    }
}
