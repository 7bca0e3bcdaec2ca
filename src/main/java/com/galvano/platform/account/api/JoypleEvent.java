/*
 * Names each answer a JoypleEventReceiver gets and groups it by the kind of job. Each constant's
 * type is fixed when the enum is built, so getType() on ADD_FRIENDS always gives FRIENDS.
 */
package com.galvano.platform.account.api;

/**
 * What a JoypleEventReceiver is told about, each event with the type of job it belongs to.
 */
public enum JoypleEvent {
    /** The main account screen (request code 15002) has closed. */
    MAIN_CLOSED(JoypleEventType.UI),
    /** Profile.requestProfileUserInfoServices has answered. */
    PROFILE_USER_INFO_SERVICES(JoypleEventType.PROFILE),
    /** Friends.requestAddFriends has answered. */
    ADD_FRIENDS(JoypleEventType.FRIENDS);

    public enum JoypleEventType {
        UI, PROFILE, FRIENDS
    }

    private final JoypleEventType type;

    JoypleEvent(JoypleEventType type) {
        this.type = type;
    }

    public JoypleEventType getType() {
        return type;
    }
}
