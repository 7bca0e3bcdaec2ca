package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;

/**
 * Stand-in for Google Play Games services. The player's achievements, scores, events and quests
 * are kept in memory and changed by the calls; a test or the example defines the game's
 * achievements and quests, as the game's Play console would. Every call needs a client connected
 * with Games.API.
 */
public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Events Events = new Events();
    public static final Quests Quests = new Quests();

    private Games() {
    }

    public static final class GamesOptions implements Api.ApiOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    /** Signs the player out of Play Games: the client's Games calls fail until it connects again. */
    public static void signOut(GoogleApiClient client) {
        // Returns nothing, where the real signOut returns a PendingResult of the status.
        checkConnected(client);
        client.connectedApis.remove(API);
    }

    /** Throws unless the client is connected with Games.API, as Play Games refuses such calls. */
    public static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected() || !client.connectedApis.contains(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to Games");
        }
    }
}
