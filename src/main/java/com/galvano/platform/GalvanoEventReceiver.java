/*
 * Receives the success or failure event of a platform request, with its result or its error.
 */
package com.galvano.platform;

import org.json.JSONObject;

public interface GalvanoEventReceiver {

    void onSuccessEvent(GalvanoEvent event, JSONObject result);

    void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage);
}
