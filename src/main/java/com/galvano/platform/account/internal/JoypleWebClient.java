/*
 * Forwards the WebView's page start and finish to a WebEventListener, after the default
 * WebViewClient handling has run.
 */
package com.galvano.platform.account.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that tells its listener when a page starts and finishes loading.
 */
public class JoypleWebClient extends WebViewClient {

    public interface WebEventListener {
        void onPageStarted();

        void onPageFinished();
    }

    private final WebEventListener listener;

    /** The activity is the page's host; only the listener is told of the page's loading. */
    public JoypleWebClient(Activity activity, WebEventListener listener) {
        // The listener is never null-checked, so the constructor must be given one.
        this.listener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        listener.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onPageFinished();
    }
}
