/*
 * Tests the account tab of the profile: adding an e-mail login to the current account, the refusal
 * of an address already in use, and linking a Facebook account that another user owns.
 * ProfileTestCase helpers open the profile and drive its views. signUpElsewhere and call reach the
 * server directly over HTTP to create other players, so the tab meets accounts it did not create.
 * The Facebook test places a cached token in the SDK's active Session; the server finds that
 * token's owner, and after the alert the screen finishes with result 15009.
 */
package com.galvano.platform.account.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleProfileViewType;
import com.galvano.platform.account.net.JoypleApp;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

/** The account tab: linked services, adding an e-mail login, the duplicate-account alert. */
public class AccountManageTest extends ProfileTestCase {

    private void addEmail(String email) throws Exception {
        // Opens the enroll form from the tab and sends its first step, using the same password in
        // both fields.
        tap("account_manage_connect_email_ly");
        type("account_enroll_email_et", email);
        type("account_enroll_password_et", "secret1");
        type("account_enroll_password_repeat_et", "secret1");
        tap("account_enroll_next_confirm_ly");
    }

    @Test
    public void addingAnEmailGoesThroughAddInfoToTheEmailSetupAndIsListed() throws Exception {
        showProfile(JoypleProfileViewType.JoypleProfileManageAccount);
        // Before any address is added, the tab lists no connected e-mail.
        assertFalse(view("account_manage_connected_email_btn").isShown());
        addEmail("guest@example.com");
        // No birthday yet: birth date and gender first.
        awaitShown("addinfo_confirm_btn");
        tap("addinfo_women_radio");
        tap("addinfo_confirm_btn");
        awaitShown("email_setup_email_tv");
        assertEquals("guest@example.com", text("email_setup_email_tv"));
        assertEquals(string("ui_settingemail_beforeauth_label_title"), text("email_setup_email_auth_state_tv"));

        // Back returns to the account tab, which lists the e-mail now.
        tap("email_setup_back_btn");
        assertEquals(string("ui_setting_account_btn_title"), text("galvano_main_top_title_tv"));
        assertTrue(view("account_manage_connected_email_btn").isShown());
        assertEquals("guest@example.com", text("account_manage_connected_email_value_tv"));
        assertFalse(view("account_manage_connect_email_ly").isShown());
    }

    @Test
    public void withABirthdayTheEmailSetupFollowsAndAnEmailInUseIsRefused() throws Exception {
        // With a birthday stored on the server and the profile refreshed, the add-info step is
        // skipped and the e-mail setup comes next.
        request(JoypleApp.ADDITIONAL_INFO_CHANGE_URI, "birthday", 19900101);
        refreshProfile();
        // Another player joins with this address first, so it is already taken when the tab tries
        // to add it.
        signUpElsewhere("login_type=10&email=taken@example.com&pw=secret1");

        showProfile(JoypleProfileViewType.JoypleProfileManageAccount);
        addEmail("taken@example.com");
        awaitShown("account_enroll_email_err_text");
        // The refusal is shown inline, and the form stays open for another address.
        assertEquals(string("errorui_common_duplemail_label_title"), text("account_enroll_email_err_text"));

        type("account_enroll_email_et", "mine@example.com");
        tap("account_enroll_next_confirm_ly");
        awaitShown("email_setup_email_tv");
        assertEquals("mine@example.com", text("email_setup_email_tv"));
    }

    @Test
    public void aFacebookAccountOfAnotherUserLeadsToItsSearchAndResult15009() throws Exception {
        // Another player signs in with this Facebook token first, so the server ties the token to
        // them.
        String otherUser = signUpElsewhere("login_type=4&sns_access_token=fb-token-1");
        // Facebook's own sign-in has a token cached for this device.
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "fb-token-1");
        // The token expires an hour ahead, so it is still valid while the test runs.
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        TokenCachingStrategy.putPermissions(token, Arrays.asList("email", "user_friends", "public_profile"));
        // A Session's default token cache is that of the first app the SDK saw (an earlier
        // test's under Robolectric), so this session is given the cache of this test's app.
        SharedPreferencesTokenCachingStrategy cache = new SharedPreferencesTokenCachingStrategy(context);
        cache.save(token);
        // The active Session is built on this cache, so it holds the seeded token when the tab
        // links Facebook.
        Session.setActiveSession(new Session.Builder(context).setTokenCachingStrategy(cache).build());

        showProfile(JoypleProfileViewType.JoypleProfileManageAccount);
        tap("account_manage_connect_facebook_ly");
        awaitShown("duplication_alert_confirm_ly");
        tap("duplication_alert_confirm_ly");
        // Confirming the duplicate alert finishes the profile activity.
        await(() -> main.isFinishing());

        Intent result = shadowOf(main).getResultIntent();
        assertEquals(15009, shadowOf(main).getResultCode());
        assertEquals(1, result.getIntExtra("status", 0));
        assertEquals(otherUser, result.getStringExtra("userkey"));
        assertEquals("fb-token-1", result.getStringExtra("account_id"));
        // Besides the result extras, Joyple.verified_userkey now holds the other user's key.
        assertEquals(otherUser, Joyple.verified_userkey);
    }

    /** Another player signs up on the server (a join or a login); returns their user key. */
    private String signUpElsewhere(String form) throws Exception {
        // A form with login_type=10 is a join, and any other is a sign-in through authentication.
        String path = form.startsWith("login_type=10") ? "/accounts/join" : "/accounts/authentication";
        // Both paths answer with an access_token, and the profile call made with it gives the user
        // key under user_info.
        String accessToken = new JSONObject(call(path, form, "")).getString("access_token");
        return new JSONObject(call("/api/profile", "", accessToken)).getJSONObject("user_info").getString("userkey");
    }

    private String call(String path, String form, String accessToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(GalvanoConfig.getContentsServer() + path).openConnection();
        // The header joins the client secret and the access token with a colon and ends with two
        // more colons; the first call sends an empty token.
        connection.setRequestProperty("Authorization", Galvano.getClientSecret() + ":" + accessToken + "::");
        // With an empty form nothing is written, so the request goes out as a GET.
        if (!form.isEmpty()) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // response body as one token.
            return in.useDelimiter("\\A").next();
        }
    }
}
