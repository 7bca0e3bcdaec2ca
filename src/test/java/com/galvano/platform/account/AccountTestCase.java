/*
 * Base for account tests: every test starts with a guest logged in and its active session in the
 * session field. otherPlayer creates a second account through the join request and finds its user
 * key with a friend search made on that session. Answer collects the outcome of an asynchronous
 * JoypleAppRequest so a test can wait on it.
 */
package com.galvano.platform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.ServerTestCase;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JoypleTestCase;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.model.JoypleFriendsInfo;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;
import org.junit.Before;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test with a guest logged in through the quick-login overlay, as a game's player does.
 */
public abstract class AccountTestCase extends JoypleTestCase {

    protected JoypleSession session;

    @Before
    public void logInAsGuest() throws Exception {
        loginAsGuest();
        session = JoypleSession.getActiveSession();
        // The tests rely on an opened session, so setup fails here rather than inside a test.
        assertTrue(session.isOpened());
    }

    /** Another player joins with this e-mail (nickname: its local part); gives their user key. */
    protected int otherPlayer(String email) throws Exception {
        Map<String, Object> join = new HashMap<String, Object>();
        join.put("login_type", AuthType.JOIN.getLoginType());
        join.put("email", email);
        join.put("pw", "secret1");
        JoypleAPI.getAuthorizationRequest(GalvanoAccounts.JOIN_URI, join, null).getResponse();
        Request search = JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.SEARCH_FRIENDS_URI, null, JoypleUsers.class);
        search.appendParam("nickname", email.substring(0, email.indexOf('@')));
        List<JoypleFriendsInfo> found = search.getResponse().getJoypleObject().cast(JoypleUsers.class).getSearchedUsers();
        // Exactly one match is required, so the user key returned belongs to the account just
        // joined.
        assertEquals(1, found.size());
        return found.get(0).getUserKey();
    }

    /** Records the answer to a JoypleAppRequest. */
    protected static class Answer implements JoypleAppResponse {
        public JSONObject result;
        public Response response;
        /**
         * Both callbacks set it, so await ends on success or error. After an error, result stays
         * null and only response is set.
         */
        private boolean done;

        @Override
        public void onComplete(JSONObject result, Response response) {
            this.result = result;
            this.response = response;
            done = true;
        }

        @Override
        public void onError(Response response) {
            this.response = response;
            done = true;
        }

        public Answer await() throws Exception {
            ServerTestCase.await(() -> done);
            return this;
        }
    }
}
