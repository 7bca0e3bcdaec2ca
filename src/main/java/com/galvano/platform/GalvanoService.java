/*
 * Lets a platform service receive an event with its JSON data.
 */
package com.galvano.platform;

import org.json.JSONObject;

/**
 * A platform service that is told of the platform's events.
 */
public interface GalvanoService {

    void receiveEvent(GalvanoEvent event, JSONObject data);
}
