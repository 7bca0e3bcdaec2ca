package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), which is not part of this
 * project. currentActivity is the game's activity, which the engine sets and here a test or the
 * example sets. UnitySendMessage hands each message on to every listener added with addListener,
 * as the engine hands it to the named method of the named GameObject.
 */
public class UnityPlayer {

    /** Told each message sent to Unity. */
    public interface MessageListener {
        void onMessage(String gameObject, String method, String message);
    }

    public static Activity currentActivity;

    private static final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    public static void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Listeners run at once on the caller's thread; Unity instead queues the message for the
        // engine's own thread.
        for (MessageListener listener : listeners) {
            listener.onMessage(gameObject, method, message);
        }
    }
}
