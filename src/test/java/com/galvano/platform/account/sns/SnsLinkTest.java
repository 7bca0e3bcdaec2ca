/*
 * Links an SNS account to the account already logged in. linkServiceWithAuthType runs the SDK's
 * sign-in and the server's link, and the result arrives on linkCallback while the login itself
 * stays as it was. Successes record the server's JSON answer and failures their code, both in one
 * list, so tests wait on its size and read each service's id from the answer's services array.
 * Twitter needs its sign-in page played and the result forwarded through JoypleActivityHelper;
 * Google and Naver sign in from accounts set beforehand.
 */
package com.galvano.platform.account.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.galvano.platform.JR;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleProfileViewType;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.ui.GalvanoMainNoFriendsActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Joyple.linkServiceWithAuthType: the SDK's sign-in, then the server's verify and service on.
 */
public class SnsLinkTest extends SnsTestCase {

    private final JoypleActivityHelper helper = JoypleActivityHelper.getInstance();
    /** The server's answer of each success, or the code of each failure. */
    private final List<Object> linked = new ArrayList<Object>();

    /**
     * Shared by every link in a test, so entries appear in the order the links finish.
     */
    private final AuthClient.ThirdConnectServiceCallback linkCallback = new AuthClient.ThirdConnectServiceCallback() {
        @Override
        public void success(JSONObject result) {
            linked.add(result);
        }

        @Override
        public void failed(int code, String message) {
            linked.add(code);
        }
    };

    /**
     * Links type and waits until linked holds count entries. count is therefore the running total
     * across calls in one test, not the number for this link: the third link in a test passes 3.
     */
    private void link(AuthType type, int count) throws Exception {
        joyple.linkServiceWithAuthType(type, linkCallback);
        // Only Twitter's page is played here; tests that link Facebook play its page themselves.
        if (type == AuthType.TWITTER) {
            Result page = twitterSignIn("player");
            helper.onActivityResult(page.requestCode, page.resultCode, page.data);
        }
        await(() -> linked.size() >= count);
    }

    /** The service id of each linked SNS in the server's answer. */
    private static String connected(Object answer, String serviceType) throws Exception {
        // Returns the first entry whose service_type matches, or null if that SNS is not listed;
        // answer must be a JSONObject, so a recorded failure code fails the cast.
        JSONArray services = ((JSONObject) answer).getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            if (services.getJSONObject(i).getString("service_type").equals(serviceType)) {
                return services.getJSONObject(i).getString("service_id");
            }
        }
        return null;
    }

    @Test
    public void aGuestLinksFacebook() throws Exception {
        loginAsGuest();
        joyple.linkServiceWithAuthType(AuthType.FACEBOOK, linkCallback);
        Result page = facebookSignIn(activity, "facebook-token");
        helper.onActivityResult(page.requestCode, page.resultCode, page.data);
        await(() -> !linked.isEmpty());

        // The token Facebook granted is what the server reports as Facebook's service id.
        assertEquals("facebook-token", connected(linked.get(0), "facebook"));
        assertEquals(AuthType.GUEST, JoypleSession.getLoginType());
        // No session state was recorded, so the link neither closed nor reopened the guest login.
        assertTrue(states.isEmpty());
    }

    /** The account screen's connect buttons link Facebook and Naver and then show them connected. */
    @Test
    public void theAccountScreensConnectButtons() throws Exception {
        // Naver signs in from this account without a page, so the Naver button below completes on
        // its own.
        OAuthLogin.setAccount("naver-token", "naver-refresh-token");
        loginAsGuest();
        joyple.showProfile(activity, JoypleProfileViewType.JoypleProfileManageAccount);
        // The profile screen is built from the intent the game started for a result, so it gets
        // the same extras the game passed.
        GalvanoMainNoFriendsActivity screen = Robolectric.buildActivity(GalvanoMainNoFriendsActivity.class,
                startedForResult(activity).intent).setup().get();

        screen.findViewById(JR.id("account_manage_connect_facebook_ly")).performClick();
        Result page = facebookSignIn(screen, "facebook-token");
        // The Facebook result goes to the account screen that started the sign-in, not to the
        // game's activity.
        screen.onActivityResult(page.requestCode, page.resultCode, page.data);
        TextView facebook = screen.findViewById(JR.id("account_manage_connected_facebook_value_tv"));
        // The connected value is shown only once the link succeeds, so its visibility is what the
        // test waits for.
        await(() -> facebook.isShown());
        screen.findViewById(JR.id("account_manage_connect_naver_ly")).performClick();
        TextView naver = screen.findViewById(JR.id("account_manage_connected_naver_value_tv"));
        await(() -> naver.isShown());

        assertEquals("facebook-token", facebook.getText().toString());
        assertEquals("naver-token", naver.getText().toString());
    }

    /** Linking signs in with the SDK as a login does, but links instead of logging in. */
    @Test
    public void linkingGoogleNaverAndTwitterKeepsTheLogin() throws Exception {
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        OAuthLogin.setAccount("naver-token", "naver-refresh-token");
        loginAsGuest();
        link(AuthType.GOOGLE, 1);
        link(AuthType.NAVER, 2);
        // The counts are cumulative, and the third answer lists all three services, so every
        // assertion reads linked.get(2).
        link(AuthType.TWITTER, 3);

        assertEquals("google-token", connected(linked.get(2), "google"));
        assertEquals("naver-token", connected(linked.get(2), "naver"));
        assertEquals("1000", connected(linked.get(2), "twitter"));
        assertEquals(AuthType.GUEST, JoypleSession.getLoginType());
        assertTrue(states.isEmpty());
    }

    /** Logging out of the guest login keeps the linked Twitter pair, with which the player logs in. */
    @Test
    public void aGuestWhoLinkedTwitterLogsInWithItAfterALogout() throws Exception {
        loginAsGuest();
        // The guest's user key, read before the link, lets the test show that the later Twitter
        // login reaches the same account.
        String guestKey = Profile.getLocalUser().getUserKey();
        link(AuthType.TWITTER, 1);
        // Logout ends the guest login but keeps the linked Twitter pair, so the login below needs
        // no sign-in page.
        joyple.logout();

        joyple.loginWithType(activity, AuthType.TWITTER, callback);
        awaitStates(2);

        // CLOSED comes from the logout, then OPEN from the Twitter login.
        assertEquals(Arrays.asList(JoypleSession.State.CLOSED, JoypleSession.State.OPEN), states);
        assertEquals(AuthType.TWITTER, JoypleSession.getLoginType());
        assertEquals(guestKey, Profile.getLocalUser().getUserKey());
    }

    /**
     * A failed link ends that SNS sign-in and shows why: an account linked to another user (-121),
     * or the server-status message for any other error.
     */
    @Test
    public void aFailedLinkEndsTheSignInAndShowsWhy() throws Exception {
        OAuthLogin.setAccount("naver-token", "naver-refresh-token");
        // Logging in with Naver first gives this Naver account a user of its own, so linking it to
        // the guest below is refused.
        joyple.loginWithType(activity, AuthType.NAVER, callback);
        awaitStates(1);
        joyple.logout();
        states.clear();
        loginAsGuest();
        link(AuthType.NAVER, 1);
        String linkedElsewhere = shownMessage();
        // The refused link also ends the Naver sign-in, which the SDK's state shows once it leaves
        // OK.
        await(() -> OAuthLogin.getInstance().getState(context) != OAuthLogin.State.OK);

        // With no one logged in, the second link fails with a different code and shows the
        // server-status message.
        joyple.logout();
        link(AuthType.NAVER, 2);

        // The (Object) cast makes asList build a List<Object> so it can equal linked.
        assertEquals(Arrays.asList((Object) (-121), -103), linked);
        assertEquals(context.getString(JR.string("errorui_account_connected_label_title")), linkedElsewhere);
        assertEquals(context.getString(JR.string("joyple_alert_server_status")), shownMessage());
    }

    /**
     * Reads the message of the most recent alert dialog, so each call must come right after the
     * failure it checks.
     */
    private static String shownMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
