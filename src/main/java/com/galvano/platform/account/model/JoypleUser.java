/*
 * Reads the user's fields from the user_info JSON on each call. Missing keys give "" or 0, so a
 * missing gender reads as none given.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * The logged-in user, from the profile's user_info.
 */
public class JoypleUser extends JoypleObject {

    public JoypleUser(JSONObject json) {
        super(json);
    }

    /**
     * Read as a string here, while JoypleFriendsInfo reads its userkey as an int.
     */
    public String getUserKey() {
        return json.optString("userkey");
    }

    public String getNickName() {
        return json.optString("nickname");
    }

    /** yyyyMMdd, or null when the user gave none. */
    public String getBirthday() {
        // isNull comes first because optString would turn a JSON null into the text "null"; a
        // missing key also gives null here.
        return json.isNull("birthday") ? null : json.optString("birthday");
    }

    /** 1 when the e-mail address is verified, otherwise 0. */
    public int isEmailCert() {
        return json.optInt("email_cert");
    }

    /** 1 male, 2 female, 0 when the user gave none. */
    public int getGender() {
        return json.optInt("gender");
    }

    /** 1 when the user allows the device information to be collected, otherwise 0. */
    public int getDeviceCollectState() {
        return json.optInt("device_collect_state");
    }
}
