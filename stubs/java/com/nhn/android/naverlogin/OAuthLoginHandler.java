/*
 * The Naver SDK's OAuthLoginHandler extends android.os.Handler; this one does not.
 */
package com.nhn.android.naverlogin;

/**
 * Stand-in for the Naver login SDK's OAuthLoginHandler: told on the main thread whether a login
 * succeeded.
 */
public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
