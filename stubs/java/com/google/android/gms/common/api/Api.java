package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names one service (Games, Plus) that a GoogleApiClient
 * connects to.
 */
public final class Api {
    private final String name;

    /** Options that a service takes when it is added to a client. */
    public interface ApiOptions {
    }

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
