/*
 * Shows an error alert whose single OK button only closes it. show() shows the resource given to
 * the constructor. show(int) maps the server's error code to a string resource name, looks up its
 * id through JR, and shows a new dialog with that message.
 */
package com.galvano.platform.account.api.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.galvano.platform.JR;

/**
 * An error message with an OK button: a given string, or the message for a server error code.
 */
public class AsyncErrorDialog {

    private final Activity activity;
    private final int messageRes;

    public AsyncErrorDialog(Activity activity) {
        // With message 0 this instance carries no text of its own; show(int) builds a new dialog
        // with the message it needs.
        this(activity, 0);
    }

    public AsyncErrorDialog(Activity activity, int messageRes) {
        this.activity = activity;
        this.messageRes = messageRes;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(JR.string("ui_common_confirm_btn_title"), null)
                .show();
    }

    /** Shows the message for the server's error code; a code it does not know gets a general one. */
    public void show(int apiErrorCode) {
        new AsyncErrorDialog(activity, JR.string(messageName(apiErrorCode))).show();
    }

    /**
     * Several codes share a message: -113 and -137 both give errorui_common_duplemail_label_title,
     * and -121 and -122 both give errorui_account_connected_label_title. Any code not listed, such
     * as 0, falls to alert_common_errortry_label_title.
     */
    static String messageName(int apiErrorCode) {
        switch (apiErrorCode) {
            case -100:
                return "errorui_findpw_notexist_label_title";
            case -113:
            case -137:
                return "errorui_common_duplemail_label_title";
            case -114:
                return "errorui_login_wrongpw_label_title";
            case -115:
                return "errorui_common_invalidemail_label_title";
            case -121:
            case -122:
                return "errorui_account_connected_label_title";
            case -124:
                return "errorui_common_invalidpw_label_title";
            case -127:
                return "errorui_findpw_withdraw_label_title";
            case -141:
                return "errorui_findpw_notcert_label_title";
            case -400:
                return "joyple_alert_network_status";
            default:
                return "alert_common_errortry_label_title";
        }
    }
}
