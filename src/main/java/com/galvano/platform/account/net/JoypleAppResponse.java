/*
 * Callbacks for JoypleAppRequest; a JSONException thrown by onComplete is caught and logged by the
 * request.
 */
package com.galvano.platform.account.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a JoypleAppRequest, told on the main thread.
 */
public interface JoypleAppResponse {

    void onComplete(JSONObject result, Response response) throws JSONException;

    void onError(Response response);
}
