/*
 * Base of the models: it keeps the answer's JSONObject without copying it, and subclasses read
 * their fields from that shared object.
 */
package com.galvano.platform.account.model.common;

import org.json.JSONObject;

/**
 * An answer of the account server, read from its JSON object. The models are views on that
 * object; toString() gives the JSON.
 */
public class JoypleObject {

    protected final JSONObject json;

    public JoypleObject(JSONObject json) {
        this.json = json;
    }

    public <T> T cast(Class<T> type) {
        // Class.cast throws ClassCastException when this object is not of the given type, e.g. a
        // JoypleToken cast to JoypleUser.
        return type.cast(this);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
