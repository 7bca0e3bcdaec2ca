/*
 * Exercises the agreement screens shown on a Korean network, the file chooser of the
 * privacy-transfer web view, push token registration, the advertising-id comparison and upload,
 * and account merging. Each test drives the shared Joyple singleton through JoypleTestCase's
 * activity and callback. It then polls with await until the server routes (AccountRoutes,
 * PushRoutes) or the events list show the expected outcome. The events list collects listener
 * events and payload values in arrival order, so assertions read it by position.
 */
package com.galvano.platform.account.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvano.android.utils.CryptUtil;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.JR;
import com.galvano.platform.account.api.Profile;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AccountRoutes;
import standin.PushRoutes;

public class JoypleAgreementAndKeysTest extends JoypleTestCase {

    /**
     * Filled by the anonymous listeners in arrival order. A receiver may add two entries per call
     * (event, then a value), so size checks count entries, not calls.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Test
    public void inKoreaTheAgreementsComeFirstAndThePrivacyViewReturnsToThem() throws Exception {
        // The click-wrap appears only when the network counts as Korean and the EULA is not yet
        // allowed, so both are set before login.
        setKoreanNetwork(true);
        joyple.setAllowedEULA(false);

        joyple.login(activity, callback);
        assertTrue(Joyple.isClickWrapVisible);
        assertFalse(Joyple.isQuickLoginVisible);

        // Opens the privacy-transfer detail view from the agreement screen; closing it must return
        // to the agreement rather than dismiss it.
        click("privacy_move_terms_add_ly");
        assertTrue(Joyple.isPrivacyMoveVisible);
        click("privacy_agreement_close_ly");
        assertFalse(Joyple.isPrivacyMoveVisible);
        assertTrue(Joyple.isClickWrapVisible);

        // Each row accepts one agreement, and the main looper is advanced after each click so
        // posted UI work runs before the next one. Only after all three does the click-wrap close
        // and the quick-login overlay appear.
        for (String row : new String[]{"private_terms_ly", "mobile_terms_ly", "privacy_move_terms_ly"}) {
            click(row);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }

        assertFalse(Joyple.isClickWrapVisible);
        assertTrue(joyple.isAllowedEULA() && joyple.isAllowedPrivacyMove());
        assertTrue(Joyple.isQuickLoginVisible);
    }

    @Test
    public void anImagePickedForThePrivacyPageReachesIt() throws Exception {
        setKoreanNetwork(true);
        joyple.setAllowedEULA(false);
        joyple.login(activity, callback);
        click("privacy_move_terms_add_ly");
        WebChromeClient chrome = shadowOf((WebView) activity.findViewById(JR.id("privacy_agreement_wv"))).getWebChromeClient();
        final List<Uri> picked = new ArrayList<Uri>();
        // openFileChooser is looked up by reflection on the concrete client class because it is
        // not declared on the WebChromeClient type used here; the callback just records each Uri
        // it is given.
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) picked::add);
        // The chooser is started for result with request code 15003, the same code that is passed
        // back below.
        assertEquals(15003, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The game hands its activity results to JoypleActivityHelper.
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Passing the result through the helper is what routes the picked Uri back to the pending
        // ValueCallback.
        JoypleActivityHelper.getInstance().onActivityResult(15003, Activity.RESULT_OK, new Intent().setData(image));

        assertEquals(Arrays.asList(image), picked);
    }

    @Test
    public void pushRegistersAtInitializeAndUnregistersAtLogout() throws Exception {
        // Push registration happens during initialize in startGame, so the test only waits for the
        // server to hold one token before logging in.
        await(() -> PushRoutes.tokens.size() == 1);
        loginAsGuest();

        joyple.logout();

        // Logout removes the token on the server asynchronously, hence the await; the session
        // callback reports CLOSED first.
        await(() -> PushRoutes.tokens.isEmpty());
        assertEquals(JoypleSession.State.CLOSED, states.get(0));
    }

    @Test
    public void theAdvertisingIdIsComparedAndSentEncrypted() throws Exception {
        // Fixing both the advertising id and the Android ID makes the comparison and the uploaded
        // value predictable.
        AdvertisingIdClient.setAdvertisingId("ad-id-1", false);
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
        loginAsGuest();
        GalvanoAsyncResultListener listener = new GalvanoAsyncResultListener() {
            @Override
            public void onReceiveEvent(GalvanoAsyncResultEvent event) {
                events.add(event);
            }
        };

        // Each call answers asynchronously through the listener. The first call reports YES for an
        // id it has not seen before; the second, with the same id, reports NO.
        joyple.isUpdatedAdvertisingId(listener);
        await(() -> events.size() == 1);
        joyple.isUpdatedAdvertisingId(listener);
        await(() -> events.size() == 2);
        assertEquals(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_YES, events.get(0));
        assertEquals(GalvanoAsyncResultListener.GalvanoAsyncResultEvent.UPDATED_ADVERTISING_INFO_NO, events.get(1));

        // With no key yet, the key info is fetched first and the request follows it.
        CryptUtil.gKey = null;
        // With CryptUtil.gKey cleared, collectAdvertisingId must fetch the key info before it can
        // send the encrypted id. The server route records the id under the current user key.
        joyple.collectAdvertisingId();
        final String userKey = Profile.getLocalUser().getUserKey();
        await(() -> "ad-id-1".equals(AccountRoutes.collectedAdids.get(userKey)));
    }

    @Test
    public void aGuestAccountMergesIntoAJoinedOne() throws Exception {
        loginAsGuest();
        String guestKey = Profile.getLocalUser().getUserKey();
        // join replaces the local profile, so the guest key has to be read before it.
        joyple.join(activity, callback, "merge.target@example.com", "secret12");
        awaitStates(1);
        // The join loaded the new player's profile.
        String joinedKey = Profile.getLocalUser().getUserKey();
        assertNotEquals(guestKey, joinedKey);

        // requestMergeAccount takes the key being merged and its login type from these static
        // fields, not from its arguments.
        Joyple.verified_userkey = guestKey;
        Joyple.mergeAccountType = AuthType.GUEST.getLoginType();
        joyple.requestMergeAccount(joinedKey, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
                events.add(event);
                events.add(result.optString("userkey"));
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                events.add(event);
                events.add(errorCode);
            }
        });
        // The receiver adds the event and one value per callback, so two entries mean one answer.
        await(() -> events.size() == 2);

        assertEquals(GalvanoEvent.MERGE_ACCOUNT_SUCCESS, events.get(0));
        assertEquals(joinedKey, events.get(1));
        assertNotNull(guestKey);
    }

    @Test
    public void aMergeWithoutAVerifiedKeyFailsBeforeAnyRequest() {
        // With no verified key the merge fails with -500 before returning. No await is needed, and
        // events holds only the error code.
        Joyple.verified_userkey = null;
        joyple.requestMergeAccount("someone", new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
                events.add(event);
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                events.add(errorCode);
            }
        });

        assertEquals(-500, events.get(0));
    }
}
