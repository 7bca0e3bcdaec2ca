package com.google.android.gms.games.achievement;

/**
 * Stand-in for Google Play Games' Achievement: one of the game's achievements as the player has
 * it, copied when loaded.
 */
public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String achievementId;
    private final int type;
    private final int totalSteps;
    int currentSteps;
    int state = STATE_HIDDEN;

    Achievement(String achievementId, int type, int totalSteps) {
        this.achievementId = achievementId;
        this.type = type;
        this.totalSteps = totalSteps;
    }

    Achievement copy() {
        Achievement copy = new Achievement(achievementId, type, totalSteps);
        copy.currentSteps = currentSteps;
        copy.state = state;
        return copy;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getType() {
        return type;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getState() {
        return state;
    }
}
