package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play Games' Quest: a quest of the game as the player has it, with one
 * milestone, copied when loaded.
 */
public final class Quest implements Parcelable {
    public static final int STATE_UPCOMING = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_ACCEPTED = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_EXPIRED = 5;
    public static final int STATE_FAILED = 6;

    private final String questId;
    private final String name;
    private final String description;
    private final long startTimestamp;
    private final long endTimestamp;
    long acceptedTimestamp;
    int state;
    final Milestone milestone;

    Quest(String questId, String name, String description, long startTimestamp, long endTimestamp, Milestone milestone) {
        this.questId = questId;
        this.name = name;
        this.description = description;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.milestone = milestone;
    }

    Quest copy() {
        Quest copy = new Quest(questId, name, description, startTimestamp, endTimestamp, milestone.copy());
        copy.acceptedTimestamp = acceptedTimestamp;
        copy.state = state;
        return copy;
    }

    public String getQuestId() {
        return questId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Quests here have no art. */
    public String getBannerImageUrl() {
        return null;
    }

    /**
     * Like the banner, the icon URL is null for every quest in this stub, whereas Play Games
     * answers the URL of the quest's icon image.
     */
    public String getIconImageUrl() {
        return null;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public long getAcceptedTimestamp() {
        return acceptedTimestamp;
    }

    public int getState() {
        return state;
    }

    public Milestone getCurrentMilestone() {
        return milestone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(questId);
        out.writeString(name);
        out.writeString(description);
        out.writeLong(startTimestamp);
        out.writeLong(endTimestamp);
        milestone.writeToParcel(out, flags);
        out.writeLong(acceptedTimestamp);
        out.writeInt(state);
    }

    public static final Creator<Quest> CREATOR = new Creator<Quest>() {
        @Override
        public Quest createFromParcel(Parcel in) {
            Quest quest = new Quest(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong(),
                    Milestone.CREATOR.createFromParcel(in));
            quest.acceptedTimestamp = in.readLong();
            quest.state = in.readInt();
            return quest;
        }

        @Override
        public Quest[] newArray(int size) {
            return new Quest[size];
        }
    };
}
