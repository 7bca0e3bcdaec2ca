/*
 * The superclass constructor runs first with the games values; this one replaces type and layout
 * only, so the title stays the games tab title and joyple_notice_webview must contain the
 * joyple_wv WebView.
 */
package com.galvano.platform.account.ui.view.notice;

import com.galvano.platform.JR;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * A web page (help, notice) shown in a WebView over the whole screen, as the games tab shows its
 * page.
 */
public class JoypleWebFragment extends com.galvano.platform.account.ui.view.games.JoypleWebFragment {

    public JoypleWebFragment() {
        fragmentType = FragmentType.NOTICE_WEBVIEW_FRAGMENT;
        layoutId = JR.layout("joyple_notice_webview");
    }

    public static JoypleWebFragment newInstance(String url) {
        JoypleWebFragment fragment = new JoypleWebFragment();
        fragment.url = url;
        return fragment;
    }
}
