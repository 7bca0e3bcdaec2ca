/*
 * Lists the fragment operations a hosting activity offers: showing, removing and switching
 * BaseFragments, and popFragment.
 */
package com.galvano.platform.account.ui.common;

/**
 * What an activity that shows the SDK's fragments offers them.
 */
public interface BaseFragmentSupport {

    void showFragment(BaseFragment fragment);

    void removeFragment(BaseFragment fragment);

    void switchFragments(BaseFragment currentFragment, BaseFragment newFragment);

    void popFragment();
}
