/*
 * Wraps one game entry's JSON; getGameCode gives 0 when game_code is missing or not a number.
 */
package com.galvano.platform.account.model;

import com.galvano.platform.account.model.common.JoypleObject;

import org.json.JSONObject;

/**
 * A game the user plays.
 */
public class JoypleGame extends JoypleObject {

    public JoypleGame(JSONObject json) {
        super(json);
    }

    public int getGameCode() {
        return json.optInt("game_code");
    }
}
