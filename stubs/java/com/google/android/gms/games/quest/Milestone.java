package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play Games' Milestone: the part of a quest that counts one event up to a
 * target, with the reward the game gets when the player claims it.
 */
public final class Milestone implements Parcelable {
    public static final int STATE_NOT_STARTED = 1;
    public static final int STATE_NOT_COMPLETED = 2;
    public static final int STATE_COMPLETED_NOT_CLAIMED = 3;
    public static final int STATE_CLAIMED = 4;

    private final String milestoneId;
    private final String eventId;
    private final long targetProgress;
    private final byte[] completionRewardData;
    long currentProgress;
    int state;

    Milestone(String milestoneId, String eventId, long targetProgress, byte[] completionRewardData) {
        this.milestoneId = milestoneId;
        this.eventId = eventId;
        this.targetProgress = targetProgress;
        this.completionRewardData = completionRewardData;
    }

    Milestone copy() {
        Milestone copy = new Milestone(milestoneId, eventId, targetProgress, completionRewardData);
        copy.currentProgress = currentProgress;
        copy.state = state;
        return copy;
    }

    public String getMilestoneId() {
        return milestoneId;
    }

    public String getEventId() {
        return eventId;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public long getTargetProgress() {
        return targetProgress;
    }

    public byte[] getCompletionRewardData() {
        return completionRewardData;
    }

    public int getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(milestoneId);
        out.writeString(eventId);
        out.writeLong(targetProgress);
        out.writeByteArray(completionRewardData);
        out.writeLong(currentProgress);
        out.writeInt(state);
    }

    public static final Creator<Milestone> CREATOR = new Creator<Milestone>() {
        @Override
        public Milestone createFromParcel(Parcel in) {
            Milestone milestone = new Milestone(in.readString(), in.readString(), in.readLong(), in.createByteArray());
            milestone.currentProgress = in.readLong();
            milestone.state = in.readInt();
            return milestone;
        }

        @Override
        public Milestone[] newArray(int size) {
            return new Milestone[size];
        }
    };
}
