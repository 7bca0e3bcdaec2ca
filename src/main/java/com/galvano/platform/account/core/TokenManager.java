/*
 * Keeps the client secret, the access, refresh and push tokens, and an optional listener in one
 * package-private in-memory instance created by a holder class. JoypleSession writes the access
 * and refresh tokens when a session opens and clears them through expiresTokens when it expires.
 * hasToken tells callers whether a usable pair is held.
 */
package com.galvano.platform.account.core;

import android.text.TextUtils;

class TokenManager {

	private static final class TokenManagerHolder {
		public final static TokenManager instance = new TokenManager();
	}

	public interface TokenListener {
		void onToken(String accessToken, String refreshToken);
	}

	private String clientSecret = "";
	private String accessToken = "";
	private String pushToken    = "";
	private String refreshToken = "";
	private TokenListener tokenListener;

	private TokenManager() {

	}

	static TokenManager getInstance() {
		return TokenManagerHolder.instance;
	}

	/**
	 * Both tokens are set to null rather than back to the initial empty strings; hasToken treats
	 * null and empty alike.
	 */
	void expiresTokens() {
		setTokens(null, null);
	}

	String getAccessToken() {
		return accessToken;
	}

	String getClientSecret() {
		return clientSecret;
	}

	String getPushToken() {
		return pushToken;
	}

	String getRefreshToken() {
		return refreshToken;
	}

	TokenListener getTokenListener() {
		return tokenListener;
	}

	/**
	 * For example, access "x" with a null refresh token gives false.
	 */
	boolean hasToken() {
//		refresh_token과 access_token은 항상 한쌍으로 움직인다.
//		refresh_token이 없으면 access_token도 없는 상태로 봐야한다.
		return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
	}

	void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	void setClientSecret(String client_secret) {
		this.clientSecret = client_secret;
	}

	void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	void setTokenListener(TokenListener tokenListener) {
		this.tokenListener = tokenListener;
	}

	void setTokens(String accessToken, String refreshToken) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}
}
