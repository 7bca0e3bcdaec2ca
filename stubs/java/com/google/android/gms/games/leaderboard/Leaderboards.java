package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.PlayServicesActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Games' leaderboards API: the player's best score on each leaderboard,
 * kept in memory (higher is better).
 */
public final class Leaderboards {
    private final Map<String, Long> bestScores = new LinkedHashMap<String, Long>();

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Games.checkConnected(client);
        Long best = bestScores.get(leaderboardId);
        // Always keeps the higher score, where a real leaderboard can be set to rank lower scores
        // first.
        if (best == null || score > best) {
            bestScores.put(leaderboardId, score);
        }
    }

    /** The player's best score on a leaderboard, or null before any was submitted. */
    public synchronized Long getScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    /** The screen of all leaderboards, with the player's best score on each. */
    public synchronized Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        Games.checkConnected(client);
        return PlayServicesActivity.intent(client.getContext(), "VIEW_LEADERBOARDS", bestScores.toString());
    }

    /** The screen of one leaderboard, with the player's best score on it. */
    public synchronized Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        Games.checkConnected(client);
        return PlayServicesActivity.intent(client.getContext(), "VIEW_LEADERBOARD",
                leaderboardId + ": " + bestScores.get(leaderboardId));
    }
}
