/*
 * Checks how the account request layer turns outcomes into Response data: a server error answer,
 * an unreachable server, the Authorization header for guest and non-guest requests, and a token
 * reissue. Asynchronous posts are awaited through Answer, while getResponse runs synchronously and
 * throws.
 */
package com.galvano.platform.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import org.junit.Test;

import java.io.IOException;

/**
 * The rules the account network layer rests on.
 */
public class RequestTest extends AccountTestCase {

    @Test
    public void anErrorAnswerBecomesAnAPIError() throws Exception {
        JoypleAppRequest request = new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI);
        request.addParameter("email", "not-an-address");
        Answer answer = new Answer();
        request.post(answer);
        Response response = answer.await().response;

        // A server error fills getAPIError with its code and type, and the exception shares that
        // same object, so either path reads the same error.
        assertEquals(-115, response.getAPIError().getErrorCode());
        assertEquals("INVALID_EMAIL", response.getAPIError().getErrorType());
        assertSame(response.getAPIError(), response.getException().getAPIError());
        assertEquals(400, response.getResponseCode());
    }

    @Test
    public void anUnreachableServerIsAClientSideFailure() throws Exception {
        server.stop();
        Answer answer = new Answer();
        new JoypleAppRequest(JoypleApp.EMAIL_CHANGE_URI).post(answer);
        Response response = answer.await().response;

        // With no server there is no server error, yet getException still carries -400 both as its
        // own code and in its APIError.
        assertNull(response.getAPIError());
        assertEquals(-400, response.getException().getErrorCode());
        assertEquals(-400, response.getException().getAPIError().getErrorCode());
        // The synchronous path throws IOException instead of returning a Response.
        try {
            JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.PROFILE_URI, null, JoypleProfile.class).getResponse();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void onlyNonGuestRequestsCarryTheAccessToken() throws Exception {
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.PROFILE_URI, null, JoypleProfile.class);
        String secret = joyple.getClientSecret();
        // The header joins the client secret, the access token and two empty fields with colons. A
        // guest request leaves the token field empty as well.
        assertEquals(secret + ":" + session.getAccessToken() + "::", request.getHeaders().get("Authorization"));

        request.setRequestType(Request.RequestType.GUEST);
        assertEquals(secret + ":::", request.getHeaders().get("Authorization"));
        try {
            // The guest form of this request is expected to fail with -103 when sent.
            request.getResponse();
            fail();
        } catch (JoypleException e) {
            assertEquals(-103, e.getErrorCode());
        }
    }

    @Test
    public void aReissueWithoutParametersTradesTheStoredRefreshToken() throws Exception {
        final JoypleToken[] token = new JoypleToken[1];
        // The test expects null parameters to make the reissue trade the refresh token stored for
        // the session.
        JoypleAPI.requestAPI(JoypleAPI.getAuthorizationRequest(GalvanoAccounts.REISSUED_URI, null, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken object, Response response) {
                token[0] = object;
            }

            @Override
            public void onError(Response response) {
                fail(response.toString());
            }
        }));
        await(() -> token[0] != null);

        // The session still reports a refresh token that differs from the one just issued.
        assertNotEquals(session.getRefreshToken(), token[0].getRefreshToken());
        try {
            // After the reissue, a profile request built from that session fails with -103.
            JoypleAPI.getAbstractRequest(Request.Method.GET, session, JoypleAPI.PROFILE_URI, null, JoypleProfile.class).getResponse();
            fail();
        } catch (JoypleException e) {
            assertEquals(-103, e.getErrorCode());
        }
    }
}
