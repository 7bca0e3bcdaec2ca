/*
 * One callback through which overlay views report the user's choice as a GalvanoViewEvent value.
 */
package com.galvano.platform.account.ui.common;

/**
 * Receives what the user did on one of the SDK's overlay views.
 */
public interface GalvanoViewEventListener {

    enum GalvanoViewEvent {
        SUCCESS_AGREEMENT,
        DETAIL_PRIVACY_MOVE_AGREEMENT,
        CLOSE_VIEW,
        QUICK_LOGIN,
        ACCOUNT_LOGIN,
        DUPLICATION_ACCOUNT_SELECT,
        DUPLICATION_ACCOUNT_CANCEL
    }

    void onReceiveEvent(GalvanoViewEvent event);
}
