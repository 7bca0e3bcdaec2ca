/*
 * Base class for the account-screen tests: it logs in a guest before each test and gives helpers
 * that reach the screen's views by resource id name. Requests and profile reloads run
 * asynchronously and are awaited through a one-element flag array that their success callbacks
 * set. Their failure callbacks throw AssertionError. showProfile and start turn the intent the SDK
 * started from the game's activity into a built GalvanoMainNoFriendsActivity held in main, which
 * every view helper reads, so view, text and tap work only after one of them has run. tap idles
 * the main looper so the work posted by a click runs before the next step.
 */
package com.galvano.platform.account.ui.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.Application;
import com.galvano.platform.account.core.JoypleProfileViewType;
import com.galvano.platform.account.core.JoypleTestCase;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.GalvanoMainNoFriendsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A logged-in guest (the login loads the profile), and the account screen as Joyple opens it.
 */
public abstract class ProfileTestCase extends JoypleTestCase {

    /**
     * Set by start and replaced on each open; the activity it held before is not finished here.
     */
    protected GalvanoMainNoFriendsActivity main;

    @Before
    public void login() throws Exception {
        // Cleared before login so a screen opened by an earlier test does not leave the flag set.
        Application.mainFlag = false;
        loginAsGuest();
    }

    protected void refreshProfile() throws Exception {
        // A one-element array lets the anonymous receiver set a flag that the await lambda can
        // read.
        final boolean[] done = {false};
        Profile.requestProfileUserInfoServices(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject data) {
                done[0] = true;
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int code, String message, int status) {
                throw new AssertionError(message);
            }
        });
        await(() -> done[0]);
    }

    /** A request of the SDK's for the logged-in user, as a screen would send it; waits for success. */
    protected void request(String uri, Object... namesAndValues) throws Exception {
        final boolean[] done = {false};
        JoypleAppRequest request = new JoypleAppRequest(uri);
        // Arguments come as name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException at the last name, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            request.addParameter((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject result, Response response) {
                done[0] = true;
            }

            @Override
            public void onError(Response response) {
                throw new AssertionError(response.getAPIError().getErrorType());
            }
        });
        await(() -> done[0]);
    }

    /** Joyple.showProfile, then the activity it started. */
    protected GalvanoMainNoFriendsActivity showProfile(JoypleProfileViewType type) {
        joyple.showProfile(activity, type);
        return start();
    }

    /** The account screen from the intent the game's activity started. */
    protected GalvanoMainNoFriendsActivity start() {
        // getNextStartedActivityForResult removes the recorded intent, so each open by the SDK can
        // be started only once.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup takes the activity through create, start and resume. The looper is then idled so
        // fragments posted during setup are attached before any view is looked up.
        main = Robolectric.buildActivity(GalvanoMainNoFriendsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    protected View view(String idName) {
        // getIdentifier returns 0 for an unknown name, and findViewById then returns null, so a
        // mistyped id fails with a NullPointerException in the caller.
        return main.findViewById(context.getResources().getIdentifier(idName, "id", context.getPackageName()));
    }

    protected String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    protected void tap(String idName) {
        view(idName).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The text is set directly, with no key events and no looper idle; the tap that usually
     * follows does the idling.
     */
    protected void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
    }

    protected String string(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** Waits for the requests a tap started, until the view shows. */
    protected void awaitShown(final String idName) throws Exception {
        // The null check covers a view that is not yet inflated while the tap's work is still
        // pending.
        await(() -> view(idName) != null && view(idName).isShown());
    }

    /** The URL the web page shown by the fragment with this tag last loaded. */
    protected String loadedUrl(String tag) {
        View view = main.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // Follows the first child at each level until it reaches a WebView, so the web view must
        // sit on that first-child path of the fragment's layout.
        while (!(view instanceof WebView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return shadowOf((WebView) view).getLastLoadedUrl();
    }

    protected String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or no message. Callers therefore compare with the
        // expected string on the left, which avoids a NullPointerException.
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }
}
