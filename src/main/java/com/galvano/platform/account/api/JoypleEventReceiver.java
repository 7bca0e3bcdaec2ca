/*
 * Callback of the account API's jobs: Friends and Profile call onSuccessEvent with the answer's
 * JSON or onFailedEvent with the API error, tagged with the job's JoypleEvent.
 */
package com.galvano.platform.account.api;

import org.json.JSONObject;

/**
 * Told on the main thread how an account job ended.
 */
public interface JoypleEventReceiver {

    void onSuccessEvent(JoypleEvent event, JSONObject data);

    /**
     * @param errorCode  the API error code (a client-side failure has its JoypleExceptionType's code)
     * @param errorType  the API error type
     * @param httpStatus the HTTP status of the answer, -1 when none came
     */
    void onFailedEvent(JoypleEvent event, int errorCode, String errorType, int httpStatus);
}
