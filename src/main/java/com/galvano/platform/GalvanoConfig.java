/*
 * Holds the server base URL that Galvano.initialize sets and AbstractRequest prefixes to every
 * path starting with "/".
 */
package com.galvano.platform;

/**
 * Where the platform's servers are: the base URL from the setting com.galvano.platform.server_url.
 */
public class GalvanoConfig {

    public enum ServerInfo {
        SERVICE
    }

    /** When true, the account log level can no longer be changed. */
    public static boolean isReleaseMode = false;

    private static ServerInfo serverInfo = ServerInfo.SERVICE;
    /**
     * Empty until initialize runs; a path request built before then has no host and fails as a
     * network error.
     */
    private static String server = "";

    public static ServerInfo getServerInfo() {
        return serverInfo;
    }

    public static String getContentsServer() {
        return server;
    }

    static void setServer(String serverUrl) {
        server = serverUrl;
    }
}
