/*
 * Reuses the games web fragment's layout, title and WebView setup and only changes fragmentType;
 * newInstance writes the url field directly, so the page must be given through it before the view
 * is created.
 */
package com.galvano.platform.account.ui.view.clickwrap;

import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.view.games.JoypleWebFragment;

/**
 * The terms (EULA) web page, shown over the settings tab.
 */
public class JoypleClickwrapWebFragment extends JoypleWebFragment {

    public JoypleClickwrapWebFragment() {
        fragmentType = FragmentType.CLICKWRAP_WEBVIEW_FRAGMENT;
    }

    public static JoypleClickwrapWebFragment newInstance(String url) {
        JoypleClickwrapWebFragment fragment = new JoypleClickwrapWebFragment();
        fragment.url = url;
        return fragment;
    }
}
