/*
 * Checks that results Android delivers to the game reach the login waiting for them, whether
 * passed through JoypleActivityHelper or through Joyple's own forwarding method. Each test starts
 * a Google or Google Play login and takes the permission request or sign-in screen that
 * Robolectric recorded. It feeds the answer back by hand, then waits for the session states the
 * callback records.
 */
package com.galvano.platform.account.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * What Android hands back to the game (permission answers, sign-in screens' results) reaches the
 * client that asked for it.
 */
public class SnsForwardingTest extends SnsTestCase {

    private final JoypleActivityHelper helper = JoypleActivityHelper.getInstance();
    /**
     * The same array goes to the grant and to the forwarded result, so the two agree.
     */
    private final String[] getAccounts = {Manifest.permission.GET_ACCOUNTS};

    @Test
    public void googlesPermissionRequestComesBackThroughTheHelper() throws Exception {
        // With an account set but GET_ACCOUNTS not yet granted, the Google login asks for the
        // permission instead of signing in.
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        joyple.loginWithType(activity, AuthType.GOOGLE, callback);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Granted before the answer is forwarded, so the permission is actually held when the
        // forwarded result says it was.
        shadowOf(activity.getApplication()).grantPermissions(getAccounts);
        helper.onRequestPermissionsResult(requestCode, getAccounts, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitStates(1);

        // The request code is a fixed value, distinct from Google Play's 221 checked in
        // SnsLoginTest.
        assertEquals(222, requestCode);
        assertEquals(Arrays.asList(JoypleSession.State.OPEN), states);
    }

    /** Google's sign-in screen (Play Games' resolution): choosing an account signs in, Back cancels. */
    @Test
    public void googlesSignInScreenComesBackThroughTheHelper() throws Exception {
        // With the permission already held and no account set, the login opens Google's sign-in
        // screen instead of asking for the permission.
        shadowOf(activity.getApplication()).grantPermissions(getAccounts);
        joyple.loginWithType(activity, AuthType.GOOGLE, callback);
        ShadowActivity.IntentForResult screen = startedForResult(activity);
        // A cancelled result with no data is the player pressing Back; it must end as
        // ACCESS_FAILED with USER_LOGIN_CANCELED.
        helper.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        awaitStates(1);

        joyple.loginWithType(activity, AuthType.GOOGLE, callback);
        screen = startedForResult(activity);
        // The account is set only now, as if picked on the screen, so the second login succeeds on
        // RESULT_OK.
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        helper.onActivityResult(screen.requestCode, Activity.RESULT_OK, null);
        awaitStates(2);

        assertEquals(Arrays.asList(JoypleSession.State.ACCESS_FAILED, JoypleSession.State.OPEN), states);
        assertEquals(JoypleExceptionType.USER_LOGIN_CANCELED.getErrorCode(), exceptions.get(0).getErrorCode());
    }

    /** Google Play's sign-in screen comes back through Joyple.onActivityResult. */
    @Test
    public void googlePlaysSignInScreenComesBackThroughJoyple() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(getAccounts);
        joyple.loginWithType(activity, AuthType.GOOGLE_PLAY, callback);
        ShadowActivity.IntentForResult screen = startedForResult(activity);
        GoogleAuthUtil.setAccount("player@example.com", "google-token");
        // Here the result goes to Joyple.onActivityResult together with the login type, not to the
        // helper.
        joyple.onActivityResult(activity, AuthType.GOOGLE_PLAY, screen.requestCode, Activity.RESULT_OK, null);
        awaitStates(1);

        assertEquals(Arrays.asList(JoypleSession.State.OPEN), states);
        assertEquals(AuthType.GOOGLE_PLAY, JoypleSession.getLoginType());
    }
}
