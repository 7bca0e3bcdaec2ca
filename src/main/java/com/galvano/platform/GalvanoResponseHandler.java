/*
 * Adapts JSONRequestRunner's success and failure calls to a GalvanoEventReceiver, tagging each
 * with the event pair chosen by the caller.
 */
package com.galvano.platform;

import org.json.JSONObject;

/**
 * Turns a server answer into one of two events: events[0] on success, events[1] on failure.
 */
public class GalvanoResponseHandler {

    /** Error code of a request that got no answer from the server. */
    public static final int NETWORK_ERROR_CODE = -400;

    private final GalvanoEvent[] events;
    private final GalvanoEventReceiver receiver;

    public GalvanoResponseHandler(GalvanoEvent[] events, GalvanoEventReceiver receiver) {
        // The array must have at least two entries; a shorter one fails only when the matching
        // result arrives.
        this.events = events;
        this.receiver = receiver;
    }

    public void onSuccess(JSONObject result) {
        receiver.onSuccessEvent(events[0], result);
    }

    public void onFailure(int errorCode, String errorMessage) {
        receiver.onFailedEvent(events[1], errorCode, errorMessage);
    }
}
