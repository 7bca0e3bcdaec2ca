/*
 * Holds the relative paths that the settings screens pass to JoypleAppRequest; each starts with
 * "/", so Request.connect prefixes them with GalvanoConfig.getContentsServer().
 */
package com.galvano.platform.account.net;

/**
 * Paths of the account server's app-settings requests, joined to the server that the setting
 * com.galvano.platform.server_url names.
 */
public class JoypleApp {

    public static final String SNS_SERVICE_ON_OFF_URI = "/app/services/onoff";
    public static final String ADDITIONAL_INFO_CHANGE_URI = "/app/user/additional-info";
    public static final String DEVICE_COLLECT_STATE_CHANGE_URI = "/app/user/device-collect-state";
    public static final String EMAIL_CHANGE_URI = "/app/user/email";
}
