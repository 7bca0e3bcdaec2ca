package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.PlayServicesActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Games' achievements API: the player's achievements, kept in memory.
 * An id the game has not defined changes nothing.
 */
public final class Achievements {

    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();

    /** Defines one of the game's achievements, hidden and with no steps, as its Play console would. */
    public synchronized void define(String achievementId, int type, int totalSteps) {
        achievements.put(achievementId, new Achievement(achievementId, type, totalSteps));
    }

    public synchronized void reveal(GoogleApiClient client, String achievementId) {
        Games.checkConnected(client);
        Achievement achievement = achievements.get(achievementId);
        if (achievement != null && achievement.state == Achievement.STATE_HIDDEN) {
            achievement.state = Achievement.STATE_REVEALED;
        }
    }

    public synchronized void unlock(GoogleApiClient client, String achievementId) {
        Games.checkConnected(client);
        Achievement achievement = achievements.get(achievementId);
        if (achievement != null) {
            achievement.state = Achievement.STATE_UNLOCKED;
        }
    }

    /** Adds steps to an incremental achievement; reaching its total unlocks it. */
    public synchronized void increment(GoogleApiClient client, String achievementId, int numSteps) {
        Games.checkConnected(client);
        Achievement achievement = achievements.get(achievementId);
        if (achievement == null || achievement.getType() != Achievement.TYPE_INCREMENTAL) {
            return;
        }
        achievement.currentSteps = Math.min(achievement.getTotalSteps(), achievement.currentSteps + numSteps);
        achievement.state = achievement.currentSteps == achievement.getTotalSteps()
                ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED;
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        Games.checkConnected(client);
        // forceReload is ignored: the answer is always the in-memory state, where the real call
        // may fetch from the server.
        final List<Achievement> copies = new ArrayList<Achievement>();
        for (Achievement achievement : achievements.values()) {
            copies.add(achievement.copy());
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(copies);
            }

            @Override
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }
        });
    }

    /** The achievements screen, listing each achievement's state and steps. */
    public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
        Games.checkConnected(client);
        StringBuilder text = new StringBuilder();
        for (Achievement achievement : achievements.values()) {
            text.append(achievement.getAchievementId()).append(" state ").append(achievement.state)
                    .append(" steps ").append(achievement.currentSteps).append('/').append(achievement.getTotalSteps()).append('\n');
        }
        return PlayServicesActivity.intent(client.getContext(), "VIEW_ACHIEVEMENTS", text.toString());
    }
}
