/*
 * Sets up the tabbed account screen on top of JoypleActivity: onCreate calls super first, then
 * installs the galvano_main layout and finds its pager. Layer screens go through fragmentManager
 * and contentViewId, which come from JoypleActivity.
 */
package com.galvano.platform.account.ui.common;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.ui.JoypleActivity;

/**
 * Base of the tabbed account screen: the layout galvano_main with a top bar (back, title, close),
 * the ViewPager of the tabs and the tab buttons. Other screens are shown over it in the layout's
 * root, and layers on top of everything.
 */
public class BaseFragmentPagerActivity extends JoypleActivity {

    /** Assigned by the subclass from the top bar. */
    protected RelativeLayout backBtn;
    protected RelativeLayout closeBtn;
    protected TextView mainTitle;

    protected ViewPager mViewPager;
    protected FragmentManager pagerFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JR.layout("galvano_main"));

        mViewPager = (ViewPager) findViewById(JR.id("galvano_main_pager"));
        pagerFragmentManager = getSupportFragmentManager();
    }

    /** Adds the fragment above every other screen, without a back stack entry. */
    protected void showLayerFragment(BaseFragment fragment) {
        // The tag is the screen type's name, so a lookup by that tag finds the layer; commit
        // schedules the transaction to run later on the main thread, not at once.
        fragmentManager.beginTransaction().add(contentViewId, fragment, fragment.getFragmentType().name()).commit();
    }

    protected void removeLayerFragment(BaseFragment fragment) {
        fragmentManager.beginTransaction().remove(fragment).commit();
    }
}
