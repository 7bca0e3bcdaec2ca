package com.galvano.platform.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galvano.platform.ServerTestCase;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.model.JoypleFriendsInfo;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test with a guest logged in through Joyple against the stand-in server.
 */
public abstract class AccountTestCase extends ServerTestCase {

    protected JoypleSession session;

    @Before
    public void logInAsGuest() throws Exception {
        // The SDK keeps its preferences process-wide: no test starts with another's stored tokens.
        JoypleSharedPreferenceManager.clearTokens(context);
        Joyple.getInstance().initialize(context);
        final JoypleSession.State[] state = new JoypleSession.State[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Joyple.getInstance().loginWithType(activity, AuthType.GUEST, (s, newState, e) -> state[0] = newState);
        await(() -> state[0] != null);
        assertEquals(JoypleSession.State.OPEN, state[0]);
        session = JoypleSession.getActiveSession();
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
        assertEquals(1, found.size());
        return found.get(0).getUserKey();
    }

    /** Records the answer to a JoypleAppRequest. */
    protected static class Answer implements JoypleAppResponse {
        public JSONObject result;
        public Response response;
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
