/*
 * Lets a BaseFragment ask its host to move between screens; fragmentDataMove also hands the new
 * screen a data string, which GalvanoAddInfoFragment reads back as its DATA argument and splits on
 * "|".
 */
package com.galvano.platform.account.ui.common;

/**
 * An activity that hosts the SDK's fragments and moves between them.
 */
public interface FragmentAware {

    void fragmentOnStart(BaseFragment fragment);

    void fragmentDataMove(BaseFragment oldFragment, BaseFragment newFragment, String data);

    void fragmentDataMove(BaseFragment oldFragment, BaseFragment newFragment, String data, boolean isBackStepAdd);

    void fragmentSwitch(BaseFragment oldFragment, BaseFragment newFragment);

    void fragmentSwitch(BaseFragment oldFragment, BaseFragment newFragment, boolean isBackStepAdd);

    void fragmentPushBack();

    void fragmentFinish(BaseFragment fragment);
}
