package com.google.android.gms.games.quest;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
 * Stand-in for Google Play Games' quests API: the player's quests, kept in memory. Events counted
 * through Games.Events advance the milestones of accepted quests; a reached milestone completes
 * its quest and can be claimed once; claiming needs the device to be online.
 */
public final class Quests {
    /** Selects quests in every state. */
    public static final int[] SELECT_ALL_QUESTS = {Quest.STATE_UPCOMING, Quest.STATE_OPEN, Quest.STATE_ACCEPTED,
            Quest.STATE_COMPLETED, Quest.STATE_EXPIRED, Quest.STATE_FAILED};

    private static final long WEEK_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public interface LoadQuestsResult extends Result {
        QuestBuffer getQuests();
    }

    public interface ClaimMilestoneResult extends Result {
        Quest getQuest();

        Milestone getMilestone();
    }

    private final Map<String, Quest> quests = new LinkedHashMap<String, Quest>();

    /**
     * Defines a week-long quest of the game that the player has accepted now, with one milestone
     * (id questId + "-milestone") that counts eventId up to targetProgress.
     */
    public synchronized void define(String questId, String name, String description, String eventId,
                                    long targetProgress, byte[] rewardData) {
        long now = System.currentTimeMillis();
        Milestone milestone = new Milestone(questId + "-milestone", eventId, targetProgress, rewardData);
        milestone.state = Milestone.STATE_NOT_COMPLETED;
        Quest quest = new Quest(questId, name, description, now, now + WEEK_MILLIS, milestone);
        quest.acceptedTimestamp = now;
        quest.state = Quest.STATE_ACCEPTED;
        quests.put(questId, quest);
    }

    /** Counts an event's increment towards the milestones of accepted quests (called by Games.Events). */
    public synchronized void countEvent(String eventId, long amount) {
        for (Quest quest : quests.values()) {
            Milestone milestone = quest.milestone;
            // End timestamps are never checked, so a quest here stays accepted and keeps counting
            // past its end, where a real one expires.
            if (quest.state == Quest.STATE_ACCEPTED && milestone.getEventId().equals(eventId)) {
                milestone.currentProgress = Math.min(milestone.getTargetProgress(), milestone.currentProgress + amount);
                if (milestone.currentProgress == milestone.getTargetProgress()) {
                    milestone.state = Milestone.STATE_COMPLETED_NOT_CLAIMED;
                    quest.state = Quest.STATE_COMPLETED;
                }
            }
        }
    }

    /** Claims the reward of a reached milestone of a quest. */
    public synchronized PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String milestoneId, String questId) {
        Games.checkConnected(client);
        Quest quest = quests.get(questId);
        int code = GamesStatusCodes.STATUS_MILESTONE_CLAIM_FAILED;
        Quest claimedQuest = null;
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission in the app's manifest and
        // throws SecurityException without it; the real claim needs no such permission.
        NetworkInfo network = ((ConnectivityManager) client.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            code = GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED;
        } else if (quest != null && quest.milestone.getMilestoneId().equals(milestoneId)) {
            if (quest.milestone.state == Milestone.STATE_CLAIMED) {
                code = GamesStatusCodes.STATUS_MILESTONE_CLAIMED_PREVIOUSLY;
            } else if (quest.milestone.state == Milestone.STATE_COMPLETED_NOT_CLAIMED) {
                quest.milestone.state = Milestone.STATE_CLAIMED;
                code = GamesStatusCodes.STATUS_OK;
                claimedQuest = quest.copy();
            }
        }
        final int statusCode = code;
        final Quest result = claimedQuest;
        return new PendingResult<ClaimMilestoneResult>(new ClaimMilestoneResult() {
            @Override
            public Quest getQuest() {
                return result;
            }

            @Override
            public Milestone getMilestone() {
                return result == null ? null : result.milestone;
            }

            @Override
            public Status getStatus() {
                return new Status(statusCode);
            }
        });
    }

    /** Loads the quests with these ids; unknown ids are left out. */
    public synchronized PendingResult<LoadQuestsResult> loadByIds(GoogleApiClient client, boolean forceReload, String... questIds) {
        Games.checkConnected(client);
        // forceReload is ignored, as in Achievements.load.
        final List<Quest> found = new ArrayList<Quest>();
        for (String questId : questIds) {
            Quest quest = quests.get(questId);
            if (quest != null) {
                found.add(quest.copy());
            }
        }
        return new PendingResult<LoadQuestsResult>(new LoadQuestsResult() {
            @Override
            public QuestBuffer getQuests() {
                return new QuestBuffer(found);
            }

            @Override
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }
        });
    }

    /** The quests screen, listing the quests in the selected states with their progress. */
    public synchronized Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        Games.checkConnected(client);
        StringBuilder text = new StringBuilder();
        for (Quest quest : quests.values()) {
            for (int selector : questSelectors) {
                if (selector == quest.state) {
                    text.append(quest.getName()).append(' ').append(quest.milestone.currentProgress)
                            .append('/').append(quest.milestone.getTargetProgress()).append('\n');
                }
            }
        }
        return PlayServicesActivity.intent(client.getContext(), "VIEW_QUESTS", text.toString());
    }
}
