/*
 * Drives account jobs end to end against the server with a logged-in guest: the older
 * callback-style calls on joyple, a profile refresh through Profile, friend requests through
 * Friends, and client error reporting. Static API calls report through receiver, which fills
 * event. Callbacks made by into write into the caller's own array, and each test polls these slots
 * with await.
 */
package com.galvano.platform.account;

import static org.junit.Assert.assertEquals;

import com.galvano.platform.account.api.Friends;
import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.internal.JoypleLogger;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The account jobs that go through the network layer, as a game calls them.
 */
public class JoypleAPITest extends AccountTestCase {

    /**
     * Slot 0 holds the event, slot 1 the success data, and slots 2 and 3 a failure's code and
     * type; a failure's HTTP status is not kept.
     */
    private final Object[] event = new Object[4];

    private final JoypleEventReceiver receiver = new JoypleEventReceiver() {
        @Override
        public void onSuccessEvent(JoypleEvent joypleEvent, JSONObject data) {
            event[0] = joypleEvent;
            event[1] = data;
        }

        @Override
        public void onFailedEvent(JoypleEvent joypleEvent, int errorCode, String errorType, int httpStatus) {
            event[0] = joypleEvent;
            event[2] = errorCode;
            event[3] = errorType;
        }
    };

    /**
     * On success the slot gets the object and on error the Response, so a wait on non-null ends
     * either way; an error then surfaces as a failed cast at the assertion.
     */
    private static <T> ObjectCallback<T> into(final Object[] slots, final int slot) {
        return new ObjectCallback<T>() {
            @Override
            public void onComplete(T object, Response response) {
                slots[slot] = object;
            }

            @Override
            public void onError(Response response) {
                slots[slot] = response;
            }
        };
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedProfileAndFriendsCallsAnswer() throws Exception {
        int friendKey = otherPlayer("friend@example.com");
        final Object[] got = new Object[2];

        // Both requests are in flight at once, and the wait below needs both slots filled.
        joyple.getProfile(session, into(got, 0));
        joyple.getSearchedUsers(session, "friend", into(got, 1));
        await(() -> got[0] != null && got[1] != null);
        assertEquals(((JoypleProfile) got[0]).getUser().getUserKey(), Profile.getLocalUser().getUserKey());
        assertEquals(friendKey, ((JoypleUsers) got[1]).getSearchedUsers().get(0).getUserKey());

        Answer added = new Answer();
        joyple.addFriends(session, friendKey, added);
        assertEquals("ADDED_COMPLETE", added.await().result.getString("status"));
        Answer blocked = new Answer();
        // After the add, the status update is expected to answer BLOCKED, and the synchronously
        // read friends list must show that status for the same user key.
        joyple.updateFriendsStatus(session, friendKey, 3, blocked);
        assertEquals("BLOCKED", blocked.await().result.getString("status"));

        JoypleFriends friends = joyple.getFriendsSync();
        // The friends list is read back through its toString JSON, and its first entry is the only
        // friend added.
        JSONObject friend = new JSONObject(friends.toString()).getJSONArray("friends").getJSONObject(0);
        assertEquals(friendKey, friend.getInt("userkey"));
        assertEquals("BLOCKED", friend.getString("status"));
    }

    @Test
    public void requestProfileUserInfoServicesRefreshesTheLocalUser() throws Exception {
        // Gives the guest an e-mail login first; this post is not awaited before the services
        // request.
        JoypleAppRequest addEmail = new JoypleAppRequest(GalvanoAccounts.EMAIL_ADD_URI);
        addEmail.addParameter("email", "guest@example.com");
        addEmail.addParameter("pw", "secret1");
        addEmail.post(new Answer());

        Profile.requestProfileUserInfoServices(receiver);
        await(() -> event[0] != null);

        assertEquals(JoypleEvent.PROFILE_USER_INFO_SERVICES, event[0]);
        // The first service is expected to be the e-mail login just added: connected, with that
        // address as its id, while the address is not yet certified.
        JoypleService joyple = Profile.getServices().get(0);
        assertEquals("joyple", joyple.getServiceType());
        assertEquals(1, joyple.isConnected());
        assertEquals("guest@example.com", joyple.getServiceId());
        assertEquals(0, Profile.getLocalUser().isEmailCert());
    }

    @Test
    public void requestAddFriendsAsksTheOtherPlayer() throws Exception {
        int friendKey = otherPlayer("friend@example.com");

        Friends.requestAddFriends(friendKey, receiver);
        await(() -> event[0] != null);

        assertEquals(JoypleEvent.ADD_FRIENDS, event[0]);
        assertEquals(JoypleEvent.JoypleEventType.FRIENDS, JoypleEvent.ADD_FRIENDS.getType());
        assertEquals("ADDED_COMPLETE", ((JSONObject) event[1]).getString("status"));
    }

    @Test
    public void aFailedRequestReachesTheReceiverWithTheServersCodeAndType() throws Exception {
        // User key 1 is expected to match no account, so the receiver's failure path gets the
        // server's code and type.
        Friends.requestAddFriends(1, receiver);
        await(() -> event[0] != null);

        assertEquals(-100, event[2]);
        assertEquals("USER_NOT_FOUND", event[3]);
    }

    @Test
    public void clientErrorToServerPostsTheSdksStackFrames() throws Exception {
        JoypleLogger.clientErrorToServer(new IllegalStateException("broken"));

        // clientErrorToServer reports nothing to its caller, so the test waits for its success
        // line under the JoypleLog tag instead.
        await(() -> ShadowLog.getLogsForTag("JoypleLog").stream()
                .anyMatch(item -> item.msg.contains("clientErrorToServer() - onSuccess")));
    }
}
