package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Google Play services' availability checks. The device's Play services answer
 * SUCCESS unless a test or the example sets another status.
 */
public final class GooglePlayServicesUtil {
    private static int status = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    /** Sets what the device's Play services report: SUCCESS or a ConnectionResult error code. */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Ignores context, where the real check inspects the installed Play services.
        return status;
    }

    /** The errors that installing, updating or enabling Play services puts right. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A dialog that tells the user Play services must be put right; cancelling it calls cancelListener. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        // requestCode goes unused and the dialog has no button, where the real dialog offers one
        // that starts the repair.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
