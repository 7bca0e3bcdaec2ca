/*
 * Lists the login kinds, each with the numeric code sent to the server as its login type and a
 * notifyExternal flag, which is true only for REFRESH_TOKEN and RETRY_API.
 */
package com.galvano.platform.account.core;

public enum AuthType {
	GUEST           (1, false), 
	NEST            (2, false),
	JOYPLE          (3, false),
	FACEBOOK		(4, false),
	GOOGLE			(5, false),
	TWITTER			(6, false),
    NAVER   		(7, false),
	GOOGLE_PLAY		(8, false),
    REFRESH_TOKEN   (9, true),
	JOIN			(10, false),
	RETRY_API   	(11, true),
	CHINA_360		(12, false),


	;
	private int loginType;
    private boolean notifyExternal; 
	private AuthType(int loginType, boolean notify) {
		this.loginType = loginType;
        this.notifyExternal = notify;
	}
	
	public int getLoginType() {
		return this.loginType;
	}
    public boolean isNotifyExternal() {
        return notifyExternal;
    }

	/**
	 * Maps a code back to its constant: valueOf(6) gives TWITTER, while 0, 13 or any other unknown
	 * code falls back to GUEST instead of throwing.
	 */
	public static AuthType valueOf(int loginType) {
		switch (loginType) {
		case 1: return AuthType.GUEST;
		case 2: return AuthType.NEST;
		case 3: return AuthType.JOYPLE;
		case 4: return AuthType.FACEBOOK;
		case 5: return AuthType.GOOGLE;
		case 6: return AuthType.TWITTER;
		case 7: return AuthType.NAVER;
		case 8: return AuthType.GOOGLE_PLAY;
		case 9: return AuthType.REFRESH_TOKEN;
		case 10: return AuthType.JOIN;
		case 11: return AuthType.RETRY_API;
		case 12: return AuthType.CHINA_360;
		default: return AuthType.GUEST;
		}
	}

}
