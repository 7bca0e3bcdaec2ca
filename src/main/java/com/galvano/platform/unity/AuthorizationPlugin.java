/*
 * Exposes one shared AuthorizationPlugin through a holder class; the JVM creates it once,
 * thread-safely, when getInstance first touches the holder.
 */
package com.galvano.platform.unity;

/**
 * Bridge for the account side of Unity: it sends the account events (eventReceiver, sendMessage)
 * that the game's JoypleManager object handles.
 */
public class AuthorizationPlugin extends UnityCommon {

    private static final class AuthorizationPluginHolder {
        public static final AuthorizationPlugin instance = new AuthorizationPlugin();
    }

    public static AuthorizationPlugin getInstance() {
        return AuthorizationPluginHolder.instance;
    }
}
