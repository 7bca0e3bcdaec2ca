/*
 * Hosts the payment page in a JavaScript-enabled WebView and checks each navigation for a
 * result_code query parameter. Navigations without it load normally. The first one with it sets
 * RESULT_OK with the code and trade number, then finishes the activity.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the MyCard payment page (the URL in EXTRA_URL). The page ends by loading a URL that carries
 * result_code ("0" when paid) and trade_no; they become the activity's result. Leaving the page
 * cancels the payment.
 */
public class MyCardPaymentActivity extends Activity {

    static final String EXTRA_URL = "url";
    static final String RESULT_CODE = "result_code";
    static final String TRADE_NO = "trade_no";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String resultCode = uri.getQueryParameter(RESULT_CODE);
                // Returning false lets the WebView load the URL itself.
                if (resultCode == null) {
                    return false;
                }
                setResult(RESULT_OK, new Intent().putExtra(RESULT_CODE, resultCode)
                        .putExtra(TRADE_NO, uri.getQueryParameter(TRADE_NO)));
                finish();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
