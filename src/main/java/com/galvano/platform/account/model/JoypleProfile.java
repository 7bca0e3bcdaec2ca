/*
 * Reads user_info and services from the profile JSON on demand, building new wrappers on each call
 * around the same inner JSON objects.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's profile: user_info and services, as far as the request's scope asked for them.
 */
public class JoypleProfile extends JoypleObject {

    public JoypleProfile(JSONObject json) {
        super(json);
    }

    /** Null when the answer holds no user_info. */
    public JoypleUser getUser() {
        JSONObject user = json.optJSONObject("user_info");
        return user == null ? null : new JoypleUser(user);
    }

    /** Null when the answer holds no services. */
    public List<JoypleService> getServices() {
        JSONArray array = json.optJSONArray("services");
        if (array == null) {
            return null;
        }
        List<JoypleService> services = new ArrayList<JoypleService>();
        for (int i = 0; i < array.length(); i++) {
            // Elements are wrapped in order. An empty array gives an empty list, unlike the null
            // returned for a missing array.
            services.add(new JoypleService(array.optJSONObject(i)));
        }
        return services;
    }
}
