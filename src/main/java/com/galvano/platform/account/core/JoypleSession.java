/*
 * Keeps one process-wide active session and its state under LOCK, mirrors its tokens into shared
 * preferences and TokenManager, and announces changes with local broadcasts. The restore methods
 * take persisted or supplied tokens and expire the session when either token is empty. Otherwise
 * they build a new session with the Builder and pass it to setActiveSession, which persists the
 * tokens, marks the state OPEN and broadcasts. expires() clears stored agreements and tokens,
 * marks the state CLOSED and broadcasts. The first session built with a non-null context fixes the
 * static context that later preference calls use.
 */
package com.galvano.platform.account.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.JoypleLogger;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;

import java.io.Serializable;

public class JoypleSession implements Serializable {

	public interface JoypleStatusCallback {
		void callback(JoypleSession session, State state, JoypleException exception);
	}

	/**
	 * Only the context is required; any token or secret left unset stays null in the built
	 * session, and build() records the context in staticContext through the session constructor.
	 */
	static class Builder {
		private String accessToken;
		private String clientSecret;
		private final Context context;
		private String refreshToken;

		public Builder(Context context) {
            this.context = context;
		}

		public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
		}

		public JoypleSession build() {
            return new JoypleSession(this.context, this.clientSecret, this.accessToken, this.refreshToken);
		}

		public Builder clientSecret(String client_secret) {
            this.clientSecret = client_secret;
            return this;
		}

		public Builder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
		}
	}
	
	public enum State {
		ACCESS, 
		ACCESS_FAILED,
		OPEN, 
		TOKEN_REISSUED,
		CLOSED,
		WITHDRAW,
        JOIN;
	}

	private static final long serialVersionUID = -7873223811928351235L;
    private static final String TAG = JoypleSession.class.getCanonicalName() + ":";

    /**
     * The broadcast actions are the state names, so SESSION_OPEN_ACTION is "OPEN", and receivers
     * match on these strings.
     */
    public static final String SESSION_ACCESS_ACTION = State.ACCESS.name();
    public static final String SESSION_OPEN_ACTION = State.OPEN.name();
    public static final String SESSION_REISSUED_ACTION = State.TOKEN_REISSUED.name();
	public static final String SESSION_CLOSED_ACTION = State.CLOSED.name();
    public static final String SESSION_FAILED_ACTION = State.ACCESS_FAILED.name();
    private static JoypleSession activeSession;
	/**
	 * This is set at most once, by initializeStaticContext, and nothing here resets it, so
	 * expires() and the restore methods work against the first context a session was built with.
	 */
	private static volatile Context staticContext;
	/**
	 * It starts as CLOSED; only setActiveSession moves it to OPEN, and only expires() moves it
	 * back to CLOSED.
	 */
	private static State sessionState = State.CLOSED;

	private static final Object LOCK = new Object();

    private String clientSecret;
    private String accessToken;
    private String refreshToken;

	/*default*/ JoypleSession() {
	}

	/*package private*/ JoypleSession(Context context, String client_secret, String accessToken, String refreshToken) {
        initializeStaticContext(context);
        this.clientSecret = client_secret;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
	}

	/**
	 * Agreements, persisted tokens and in-memory tokens are cleared before CLOSED is broadcast, so
	 * receivers never see old tokens. activeSession is kept, so the broadcast still fires and
	 * getActiveSession() still returns the old object, but with no tokens, and isOpened() turns
	 * false.
	 */
	static final void expires() {
        JoypleSharedPreferenceManager.setAgreementStatus(staticContext, false);
        JoypleSharedPreferenceManager.setAgreementPushMarketing(staticContext, false);
        JoypleSharedPreferenceManager.setAgreementPrivacyMove(staticContext, false);

        JoypleSharedPreferenceManager.clearTokens(staticContext);
        TokenManager.getInstance().expiresTokens();

		synchronized (LOCK) {
			sessionState = State.CLOSED;
			if (activeSession != null) {
				activeSession.accessToken = activeSession.refreshToken = null;
			}
		}
		notifySessionChanged(SESSION_CLOSED_ACTION);
        Logger.i(TAG + "%s", "Session has been expired!");
	}

	public static final JoypleSession getActiveSession() {
		synchronized (LOCK) {
            // When no session is active this returns a fresh tokenless session instead of null, so
            // callers can chain getters; that empty object is never stored.
            return activeSession == null ? new JoypleSession() : activeSession;
		}
	}

    public static Context getContext() {
        return staticContext;
    }

	public static AuthType getLoginType() {
        return AuthType.valueOf(JoypleSharedPreferenceManager.getLoginType(staticContext));
	}

    public static final State getState() {
		synchronized (LOCK) {
			return sessionState;
		}
	}

    /*default*/ static void notifySessionChanged(String intentAction) {
        // No broadcast goes out before any session has been set, without a Joyple context, or in
        // test mode, so an expires() at start-up changes state silently.
        if ((activeSession != null) && (Joyple.getContext() != null) && !JoypleLogger.isTestMode()) {
            Intent intent = new Intent(intentAction);
            LocalBroadcastManager.getInstance(Joyple.getContext())
                    .sendBroadcast(intent);

        }
	}

    /*package private*/ static final void restoreSessionByTokenInfo() {
        String accessToken = JoypleSharedPreferenceManager.getAccessToken(staticContext);
        String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(staticContext);

        // The tokens only count as a pair: with access "a" and an empty refresh token, the session
        // is expired rather than opened half-valid.
        if (ObjectUtils.isEmpty(accessToken) || ObjectUtils.isEmpty(refreshToken)) {
            expires();
        } else {
            setActiveSession(new JoypleSession.Builder(staticContext)
                    .clientSecret(Joyple.getInstance()
                            .getClientSecret())
                    .accessToken(accessToken)
                    .refreshToken(refreshToken)
                    .build());
        }
    }

    /*package private*/ final static void restoreSessionByTokenInfo(String newAccessToken, String refreshToken) {
        if (ObjectUtils.isEmpty(newAccessToken) || ObjectUtils.isEmpty(refreshToken)) {
            expires();
        } else {
            // The supplied tokens open a new session object and are broadcast as OPEN, the same as
            // a first open; the previous session object is replaced, not updated.
            setActiveSession(new JoypleSession.Builder(staticContext)
                    .clientSecret(Joyple.getInstance()
                            .getClientSecret())
                    .accessToken(newAccessToken)
                    .refreshToken(refreshToken)
                    .build());
        }
    }

	/*package private*/ final static void setActiveSession(JoypleSession session) {
		String accessToken = session.getAccessToken();
		String refreshToken = session.getRefreshToken();
        // This falls back to Joyple's context when no session has recorded a static context yet.
        if (staticContext == null) {
            JoypleSharedPreferenceManager.setTokens(Joyple.getContext(), accessToken, refreshToken);
        } else {
			JoypleSharedPreferenceManager.setTokens(staticContext, accessToken, refreshToken);
		}
		// TokenManager is updated alongside the preferences so that its in-memory tokens match
		// what was persisted.
		TokenManager.getInstance().setAccessToken(accessToken);
		TokenManager.getInstance().setRefreshToken(refreshToken);

		// Only the reference swap and the state change happen under LOCK; persisting the tokens
		// and sending the broadcast run outside it.
		synchronized (LOCK) {
			activeSession = session;
			sessionState = State.OPEN;
		}
		notifySessionChanged(SESSION_OPEN_ACTION);

        Logger.i(TAG + "%s", "Session has been active!");
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getClientSecret() {
        return this.clientSecret;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public Context getStaticContext() {
        return staticContext;
    }

    /*package private*/ void initializeStaticContext(Context currentContext) {
        if ((currentContext != null) && (staticContext == null)) {
            // The application context is preferred so the static field does not hold on to an
            // activity; the caller's context is kept only when it has no application context.
            Context applicationContext = currentContext.getApplicationContext();
            staticContext = (applicationContext != null) ? applicationContext : currentContext;
        }
    }

    public boolean isOpened() {
		synchronized (LOCK) {
            // This reads the static session and state, so every instance, including an empty one
            // from getActiveSession, gives the same answer.
            return (activeSession != null) && (sessionState == State.OPEN);
		}
	}

    @Override
    public String toString() {
        String client_secretInfo = "{client_secret:" + clientSecret;
        String accessTokenInfo = "accessToken:" + accessToken;
        String refreshTokenInfo = "refreshToken:" + refreshToken;
        // The result looks like {SessionInfo:{client_secret:s,accessToken:a,refreshToken:r}}
        // followed by a newline.
        return"{SessionInfo:" + client_secretInfo + "," + accessTokenInfo + "," + refreshTokenInfo
                + "}}\n";
    }
}
