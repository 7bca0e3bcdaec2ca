/*
 * Holds what every SDK screen shares: the subclass constructor fills fragmentType, layoutId and
 * titleRes, onAttach keeps the host activity, and onCreateView inflates layoutId into rootView,
 * which subclasses read after calling super. Navigation helpers forward to the host's
 * FragmentAware methods, and the progress and keyboard helpers go through Joyple and
 * InputMethodManager.
 */
package com.galvano.platform.account.ui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.galvano.platform.account.core.Joyple;

/**
 * A screen of the SDK. Subclasses set the type, layout and title in their constructor; the layout
 * is inflated into rootView, and the host activity moves between screens as FragmentAware.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Built from the runtime class, so each subclass gets its own name, e.g.
     * "[GalvanoAddInfoFragment]".
     */
    protected final String TAG = "[" + getClass().getSimpleName() + "]";

    protected FragmentType fragmentType;
    protected int layoutId;
    protected int titleRes;
    protected View rootView;
    protected Activity activity;
    protected FragmentAware fragmentAware;

    public BaseFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // A host that is not FragmentAware leaves this null, so back, finish, switchFragment and
        // direct fragmentAware calls in subclasses need a FragmentAware host.
        this.fragmentAware = activity instanceof FragmentAware ? (FragmentAware) activity : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; layoutId must be set before this runs.
        rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }

    public FragmentType getFragmentType() {
        return fragmentType;
    }

    public int getTitleRes() {
        return titleRes;
    }

    protected void showProgress() {
        Joyple.getInstance().showProgress(getActivity());
    }

    protected void hideProgress() {
        Joyple.getInstance().hideProgress();
    }

    protected void showSoftkeyboard(View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    /**
     * The view's window token picks the window whose keyboard is hidden; HIDE_NOT_ALWAYS hides it
     * unless it was shown with SHOW_FORCED.
     */
    protected void hideSoftKeyboard(View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /** Goes back one screen. */
    protected void back() {
        fragmentAware.fragmentPushBack();
    }

    /** Closes this screen only. */
    protected void finish() {
        fragmentAware.fragmentFinish(this);
    }

    protected void switchFragment(BaseFragment currentFragment, BaseFragment newFragment) {
        fragmentAware.fragmentSwitch(currentFragment, newFragment);
    }
}
