/*
 * Turns the search answer's users array into JoypleFriendsInfo objects. A missing array gives an
 * empty list, never null, unlike JoypleProfile.getServices().
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The users that a nickname search found: {"users":[...]}.
 */
public class JoypleUsers extends JoypleObject {

    public JoypleUsers(JSONObject json) {
        super(json);
    }

    public List<JoypleFriendsInfo> getSearchedUsers() {
        JSONArray array = json.optJSONArray("users");
        List<JoypleFriendsInfo> users = new ArrayList<JoypleFriendsInfo>();
        // The null check sits in the loop condition, so a missing array runs no iterations.
        for (int i = 0; array != null && i < array.length(); i++) {
            users.add(new JoypleFriendsInfo(array.optJSONObject(i)));
        }
        return users;
    }
}
