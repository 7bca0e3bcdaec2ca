/*
 * Holds the friend-list answer as raw JSON and adds nothing beyond JoypleObject's toString() and
 * cast().
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * The user's friend list: {"friends":[...]}.
 */
public class JoypleFriends extends JoypleObject {

    public JoypleFriends(JSONObject json) {
        super(json);
    }
}
