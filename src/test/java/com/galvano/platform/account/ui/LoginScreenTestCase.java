/*
 * Base class for the login-screen tests. It opens the screen the way a game does, by calling
 * loginByUI and building the activity from the intent that call starts, and it offers view helpers
 * keyed by resource names resolved through JR. tap and showEmailArea idle the main looper so click
 * handlers and slides finish. register creates an account on the server and then clears the
 * recorded states and exceptions, so each test starts from none. awaitDialog skips progress
 * dialogs and resets the shadow, so the next call waits for a new dialog.
 */
package com.galvano.platform.account.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.core.JoypleTestCase;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The login screen as a game opens it: Joyple.loginByUI starts JoypleLoginActivity for result
 * 15006, and the test builds the activity from that intent.
 */
public abstract class LoginScreenTestCase extends JoypleTestCase {

    /**
     * Both are set by openLoginScreen: controller drives the lifecycle and screen is the current
     * instance, which is replaced after a recreate.
     */
    protected ActivityController<SentResultLoginActivity> controller;
    protected SentResultLoginActivity screen;

    /** Android sends the caller the result code set at the first finish(); later ones are lost. */
    public static class SentResultLoginActivity extends JoypleLoginActivity {
        public Integer sentResult;

        @Override
        public void finish() {
            // Only the first finish records its code: a finish with 1 followed by one with 0
            // leaves sentResult at 1.
            if (sentResult == null) {
                sentResult = shadowOf(this).getResultCode();
            }
            super.finish();
        }
    }

    protected void openLoginScreen() {
        joyple.loginByUI(activity, callback);
        // Joyple starts the screen half a second later.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The started intent is captured instead of being launched, so its request code can be
        // checked and the activity built from it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(15006, started.requestCode);
        // setup takes the activity through create, start and resume, so its views exist when the
        // helpers look them up.
        controller = Robolectric.buildActivity(SentResultLoginActivity.class, started.intent).setup();
        screen = controller.get();
    }

    /** Signs up an e-mail account (with its address verified, if asked), then logs out. */
    protected void register(String email, String password, boolean verified) throws Exception {
        joyple.join(activity, callback, email, password);
        // Waits for the state of the join before the address is verified.
        awaitStates(1);
        if (verified) {
            // A one-element array so the anonymous callback can set the flag.
            final boolean[] sent = {false};
            JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.AUTH_EMAIL_SEND_URI);
            request.setRequestType(Request.RequestType.API);
            // Only a completed send sets the flag; an error leaves it false, so the await below
            // never succeeds.
            request.get(new JoypleAppResponse() {
                @Override
                public void onComplete(JSONObject result, Response response) {
                    sent[0] = true;
                }

                @Override
                public void onError(Response response) {
                }
            });
            await(() -> sent[0]);
        }
        // Logging out and clearing the lists leaves no states or exceptions from registration for
        // the test to see.
        joyple.logout();
        states.clear();
        exceptions.clear();
    }

    protected View view(String id) {
        return screen.findViewById(JR.id(id));
    }

    protected void type(String id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void tap(String id) {
        view(id).performClick();
        // Idling lets work posted by the click run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the e-mail button and lets its area slide in. */
    protected void showEmailArea() {
        tap("login_email_ly");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    protected String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected boolean shown(String id) {
        View view = view(id);
        // An id missing from the current layout counts as not shown rather than failing.
        return view != null && view.isShown();
    }

    protected String string(String name) {
        return context.getString(JR.string(name));
    }

    /** Waits for a message dialog (not the progress), closes it and gives its message. */
    protected String awaitDialog() throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        // Resetting stops a later call from returning this same dialog.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }
}
