/*
 * Shows a URL in a WebView: the constructor sets the games tab values, which subclasses overwrite,
 * newInstance stores the URL, and onCreateView inflates through the base class, enables
 * JavaScript, ties the progress to page loading and loads the page.
 */
package com.galvano.platform.account.ui.view.games;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvano.platform.JR;
import com.galvano.platform.account.internal.JoypleWebClient;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * The games tab of the account screen: a web page in a WebView. The URL is kept in a field, because
 * the host's fragmentDataMove replaces the arguments with its own DATA.
 */
public class JoypleWebFragment extends BaseFragment {

    /**
     * Set by newInstance before the view is created; onCreateView loads it as is.
     */
    protected String url;

    public JoypleWebFragment() {
        fragmentType = FragmentType.JOYPLE_GAMES_WEBVIEW;
        layoutId = JR.layout("galvano_profile_webview");
        titleRes = JR.string("ui_profile_games_tab_title");
    }

    public static JoypleWebFragment newInstance(String url) {
        JoypleWebFragment fragment = new JoypleWebFragment();
        fragment.url = url;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first: it inflates layoutId into rootView, which the lookup below reads.
        super.onCreateView(inflater, container, savedInstanceState);

        WebView webView = (WebView) rootView.findViewById(JR.id("joyple_wv"));
        webView.getSettings().setJavaScriptEnabled(true);
        // The progress shows while a page loads.
        webView.setWebViewClient(new JoypleWebClient(activity, new JoypleWebClient.WebEventListener() {
            @Override
            public void onPageStarted() {
                showProgress();
            }

            @Override
            public void onPageFinished() {
                hideProgress();
            }
        }));
        // Loading starts only after the client is set, so the first onPageStarted of this page
        // already shows the progress.
        webView.loadUrl(url);
        return rootView;
    }
}
