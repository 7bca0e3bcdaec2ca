/*
 * Guest login client: it inherits every step of AuthClientJoyple and differs only in the AuthType
 * it reports. A holder class creates its single instance on the first getInstance call.
 */
package com.galvano.platform.account.core;

/**
 * Client of the guest login (login type 1): posts like the Joyple client, and records GUEST as
 * the login type.
 */
class AuthClientGuest extends AuthClientJoyple {

    private static final class AuthClientHolder {
        public static final AuthClientGuest instance = new AuthClientGuest();
    }

    public static AuthClientGuest getInstance() {
        return AuthClientHolder.instance;
    }

    @Override
    AuthType getAuthType() {
        return AuthType.GUEST;
    }
}
