/*
 * Builds and shows AlertDialogs at once from the given activity, with button labels looked up
 * through JR by resource name.
 */
package com.galvano.platform.account.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvano.platform.JR;

/**
 * Simple alerts of the SDK's screens.
 */
public class MessageUtils {

    /** A message with OK, which runs onConfirm, and Cancel, which only closes it. */
    public static void alertAvailableCancel(Activity activity, int messageRes, DialogInterface.OnClickListener onConfirm) {
        // show() runs immediately, so the activity must still be running; the Cancel button's null
        // listener only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(JR.string("ui_common_confirm_btn_title"), onConfirm)
                .setNegativeButton(JR.string("ui_common_cancel_btn_title"), null)
                .show();
    }
}
