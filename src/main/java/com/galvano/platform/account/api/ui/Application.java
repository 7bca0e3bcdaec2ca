/*
 * Opens the account screen at most once at a time. main() finds the screen's activity class by
 * name at run time, sets mainFlag and starts the screen for a result. When the class is absent it
 * only logs, and mainFlag stays false.
 */
package com.galvano.platform.account.api.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.account.internal.Logger;

/**
 * Opens the SDK's account screen. mainFlag stays set while it is open, so that it opens once.
 */
public class Application {

    private static final String MAIN_ACTIVITY = "com.galvano.platform.account.ui.GalvanoMainNoFriendsActivity";
    private static final int UI_MAIN_REQUEST_CODE = 15002;

    public static boolean mainFlag = false;

    /**
     * Starts the account screen for a result (request code 15002), with the bundle's extras, such
     * as "VIEW_TYPE", the tab to show.
     */
    public static void main(Activity activity, Bundle bundle) {
        // A second call while mainFlag is set does nothing, so two screens never stack.
        if (mainFlag) {
            return;
        }
        try {
            Intent intent = new Intent(activity, Class.forName(MAIN_ACTIVITY));
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // Set only after the class was found, just before the start.
            mainFlag = true;
            activity.startActivityForResult(intent, UI_MAIN_REQUEST_CODE);
        } catch (ClassNotFoundException e) {
            Logger.e(e, "Application main(): %s", MAIN_ACTIVITY);
        }
    }
}
