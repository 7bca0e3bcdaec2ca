/*
 * Checks that GalvanoNotificationService registers a push token with the server on init. It also
 * checks that init registers nothing when the manifest lacks the sender-id meta-data, and that
 * unregistering succeeds once and then fails. The server-side set PushRoutes.tokens is the state
 * the tests observe: they poll it with await, since registration finishes after init returns. The
 * receiver writes each callback into outcome, which the last test clears between its two calls.
 */
package com.galvano.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.ServerTestCase;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import standin.PushRoutes;

public class GalvanoNotificationServiceTest extends ServerTestCase {

    /**
     * Manifest meta-data key that holds the sender id; the second test removes it from the package
     * info before calling init.
     */
    private static final String GCM_ID = "com.galvano.platform.push.gcm_id";

    private final GalvanoNotificationService service = GalvanoNotificationService.getInstance();
    /**
     * Slot 0 holds the event either callback last saw; slot 1 is written only on failure, with the
     * error code.
     */
    private final Object[] outcome = new Object[2];

    private final GalvanoEventReceiver receiver = new GalvanoEventReceiver() {
        @Override
        public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
            outcome[0] = event;
        }

        @Override
        public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
            outcome[0] = event;
            outcome[1] = errorCode;
        }
    };

    @Test
    public void initRegistersTheTokenForTheManifestsSenderId() throws Exception {
        service.init(context);
        await(() -> !PushRoutes.tokens.isEmpty());

        // Registering the same sender id again gives the token to compare against; the server's
        // set must hold exactly that one token.
        String token = GoogleCloudMessaging.getInstance(context).register("example-sender-id");
        assertEquals(Collections.singleton(token), PushRoutes.tokens);
    }

    @Test
    public void withoutASenderIdInitRegistersNothing() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData.remove(GCM_ID);
        service.init(context);
        // With no condition to await, a fixed half second gives any registration time to reach the
        // server before the test checks that none did.
        Thread.sleep(500);

        assertTrue(PushRoutes.tokens.isEmpty());
    }

    @Test
    public void unregisterReachesTheServerAndTheReceiverOnce() throws Exception {
        service.init(context);
        await(() -> !PushRoutes.tokens.isEmpty());

        service.requestUnregisterPushToken("user-1", receiver);
        await(() -> outcome[0] != null);
        assertEquals(GalvanoEvent.PUSH_TOKEN_UNREGISTER_SUCCESS, outcome[0]);
        assertTrue(PushRoutes.tokens.isEmpty());

        // Cleared so the next await waits for the second callback instead of passing at once on
        // the first event.
        outcome[0] = null;
        service.requestUnregisterPushToken("user-1", receiver);
        await(() -> outcome[0] != null);
        assertEquals(GalvanoEvent.PUSH_TOKEN_UNREGISTER_FAILED, outcome[0]);
        // The token is already gone, so the second call must report failure, with error code -301
        // in slot 1.
        assertEquals(-301, outcome[1]);
    }
}
