/*
 * Before each test it resets the process-wide SDK state, builds a fresh activity with an empty
 * content view and runs initialize. Helpers let subclasses set the network country, click views by
 * resource name, wait for callback states and log in as a guest. Subclasses read results from
 * states and exceptions, which the shared callback fills in the order the SDK reports them.
 */
package com.galvano.platform.account.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;

import com.galvano.platform.ServerTestCase;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.model.local.JoypleData;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * A game's activity with Joyple initialized outside the Korean service locale, no stored session,
 * and a callback that keeps every state it is told.
 */
public abstract class JoypleTestCase extends ServerTestCase {

    protected final Joyple joyple = Joyple.getInstance();
    protected Activity activity;
    /**
     * states and exceptions grow in step, one entry each per callback, so the same index in both
     * refers to one call.
     */
    protected final List<JoypleSession.State> states = new ArrayList<JoypleSession.State>();
    protected final List<JoypleException> exceptions = new ArrayList<JoypleException>();

    protected final JoypleSession.JoypleStatusCallback callback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            states.add(state);
            exceptions.add(exception);
        }
    };

    @Before
    public void startGame() throws Exception {
        // Set before initialize, because whether the agreements are already accepted depends on
        // the network.
        setKoreanNetwork(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The overlay is added to this content view, and click looks views up through the window's
        // decor view.
        activity.setContentView(new FrameLayout(activity));
        // The SDK keeps its state process-wide: every test starts logged out with no stored data.
        JoypleSharedPreferenceManager.clearTokens(context);
        JoypleSession.expires();
        forgetProfile();
        // These visibility flags are static, so values left by a previous test would otherwise
        // carry over.
        Joyple.isQuickLoginVisible = Joyple.isClickWrapVisible = Joyple.isPrivacyMoveVisible = false;
        com.galvano.platform.account.api.ui.Application.mainFlag = false;
        joyple.initialize(context);
    }

    /** Forgets the player's profile held in memory, as a new start of the game does. */
    protected static void forgetProfile() throws Exception {
        // The field is private, so it is cleared by reflection; tokens in shared preferences are
        // left as they are.
        java.lang.reflect.Field profile = JoypleData.class.getDeclaredField("profile");
        profile.setAccessible(true);
        profile.set(JoypleData.getInstance(), null);
    }

    protected void setKoreanNetwork(boolean korean) {
        // Only the operator string changes, and the first value is the one that counts as Korean.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(korean ? "45005" : "310260");
    }

    protected void click(String idName) {
        // The id is resolved by name at runtime, so a name that does not exist leaves no view to
        // click and the call fails.
        View view = activity.getWindow().getDecorView().findViewById(context.getResources().getIdentifier(idName, "id", context.getPackageName()));
        view.performClick();
    }

    protected void awaitStates(final int count) throws Exception {
        // Uses >= so states that arrive early do not make the wait miss its count.
        await(() -> states.size() >= count);
    }

    /** Logs in as a guest through the quick-login overlay. */
    protected void loginAsGuest() throws Exception {
        // Both lists are cleared afterwards, so the calling test sees only states that follow the
        // login.
        joyple.login(activity, callback);
        click("joyple_login_guest_area");
        awaitStates(1);
        states.clear();
        exceptions.clear();
    }
}
