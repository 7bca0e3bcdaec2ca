/*
 * Checks the JSON that AuthorizationPlugin.eventReceiver sends to Unity: a success carries
 * eventType and event, and a failure adds an error object with a code and a message. Messages go
 * to the object named in callbackObjectName, which is set before each test.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galvano.platform.account.api.Friends;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleTestCase;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Account events reaching Unity through UnityCommon.eventReceiver, with Joyple initialized and logged out.
 */
public class UnityCommonTest extends JoypleTestCase {

    private final List<String> messages = new ArrayList<>();
    private final UnityPlayer.MessageListener unity = (object, method, message) -> messages.add(object + " " + method + " " + message);
    private final AuthorizationPlugin plugin = AuthorizationPlugin.getInstance();

    @Before
    public void startUnity() {
        UnityPlayer.addListener(unity);
        plugin.callbackObjectName = "Account";
    }

    @After
    public void stopUnity() {
        UnityPlayer.removeListener(unity);
    }

    @Test
    public void accountEventsReachTheCallbackObjectInTheirJsonShape() throws Exception {
        // A closed main UI with RESULT_OK is reported at once, so the message is read without
        // waiting.
        JoypleActivityHelper.getInstance().onActivityResult(JoypleActivityHelper.UI_MAIN_REQUEST_CODE, Activity.RESULT_OK, null, plugin.eventReceiver);
        assertEquals("Account asyncCallSucceeded {\"result\":{\"eventType\":\"UI\",\"event\":\"MAIN_CLOSED\"}}", messages.remove(0));

        // Without a session the server refuses; the message is the error's type, not the HTTP status.
        Friends.requestAddFriends(2, plugin.eventReceiver);
        // The friends request goes to the server, so its reply arrives later.
        await(() -> !messages.isEmpty());
        assertEquals("Account asyncCallFailed {\"result\":{\"eventType\":\"FRIENDS\",\"event\":\"ADD_FRIENDS\","
                + "\"error\":{\"error_code\":-103,\"error_message\":\"INVALID_ACCESS_TOKEN\"}}}", messages.remove(0));
    }
}
