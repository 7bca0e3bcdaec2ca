package com.google.android.gms.games.quest;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Games' QuestBuffer: the quests a load answered. Closing it empties it.
 */
public final class QuestBuffer {
    private final List<Quest> quests;

    QuestBuffer(List<Quest> quests) {
        this.quests = new ArrayList<Quest>(quests);
    }

    public int getCount() {
        return quests.size();
    }

    public Quest get(int position) {
        return quests.get(position);
    }

    public void close() {
        quests.clear();
    }
}
