package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Stand-in for Google Play Games' events API: an event's increments advance the milestones of the
 * player's quests that count it.
 */
public final class Events {

    public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
        Games.checkConnected(client);
        Games.Quests.countEvent(eventId, incrementAmount);
    }
}
