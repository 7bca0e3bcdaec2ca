/*
 * Base for the Unity bridge classes: it serialises SDK event results to JSON and delivers them to
 * Unity scene objects through UnitySendMessage. The shared eventReceiver wraps both success and
 * failure callbacks as a result object holding the event type, the event name, and either data or
 * an error. It sends them to the object named in callbackObjectName, which subclasses assign.
 * sendMessage instead always targets the fixed manager object. runOnUiThread lets subclasses move
 * work onto the Android main thread from whatever thread Unity calls in on.
 */
package com.galvano.platform.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.internal.Logger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

abstract class UnityCommon {
    private static final String UNITY_TARGET_OBJECT = "JoypleManager";

    static final String RESULT_KEY = "result";
    static final String DATA_KEY = "data";

    private static final String EVENT_TYPE_KEY = "eventType";
    static final String EVENT_KEY = "event";
    static final String SESSION_KEY = "state";

    static final String ERROR_KEY = "error";
    static final String API_RESPONSE_ERROR_CODE_KEY = "error_code";
    static final String API_RESPONSE_ERROR_MESSAGE_KEY = "error_message";

    static final String ASYNC_CALL_SUCCEEDED = "asyncCallSucceeded";
    static final String ASYNC_CALL_FAILED = "asyncCallFailed";

    /**
     * Protected so that subclasses can set the name of the Unity GameObject that receives
     * asyncCallSucceeded and asyncCallFailed.
     */
    protected String callbackObjectName = "";

    final JoypleEventReceiver eventReceiver = new JoypleEventReceiver() {
        @Override
        public void onSuccessEvent(JoypleEvent event, JSONObject data) {
            JSONObject result = new JSONObject();
            JSONObject root = new JSONObject();
            try {
                result.put(EVENT_TYPE_KEY, event.getType().name());
                result.put(EVENT_KEY, event.name());
                result.put(DATA_KEY, data);

                root.put(RESULT_KEY, result);
            } catch (JSONException e) {
                Logger.d("UnityCommonJSONException = %s", e.getMessage());
            }

            UnityPlayer.UnitySendMessage(getCallbackObjectName(), ASYNC_CALL_SUCCEEDED, root.toString());
        }

        @Override
        public void onFailedEvent(JoypleEvent event, int errorCode, String errorMessage, int httpStatus) {
            JSONObject result = new JSONObject();
            JSONObject root = new JSONObject();
            JSONObject error = new JSONObject();

            try {
                result.put(EVENT_TYPE_KEY, event.getType().name());
                result.put(EVENT_KEY, event.name());

                // The error code and message are nested under the error key; httpStatus is not
                // forwarded to Unity.
                error.put(API_RESPONSE_ERROR_CODE_KEY, errorCode);
                error.put(API_RESPONSE_ERROR_MESSAGE_KEY, errorMessage);

                result.put(ERROR_KEY, error);
                root.put(RESULT_KEY, result);
            } catch (JSONException e) {
                Logger.d("UnityCommonJSONException = %s", e.getMessage());
            }

            UnityPlayer.UnitySendMessage(getCallbackObjectName(), ASYNC_CALL_FAILED, root.toString());
        }
    };

    /**
     * An empty hook that subclasses override to react to an event and its payload.
     */
    public void receiveUnityMessage(JoypleEvent event, JSONObject value) {
    }

    /**
     * Returns the activity currently hosting the Unity player, read from the static field that
     * UnityPlayer exposes.
     */
    final Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    final String getCallbackObjectName() {
        return this.callbackObjectName;
    }

    /**
     * Runs the action synchronously when already on the main thread, which keeps the order of
     * calls intact. Otherwise it posts to the main looper's queue and returns before the action
     * has run.
     */
    final void runOnUiThread(Runnable action) {
        final Looper mainLooper = Looper.getMainLooper();
        if (mainLooper.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            final Handler handler = new Handler(mainLooper);
            handler.post(action);
        }
    }

    /**
     * key is used as the Unity method name, and value is wrapped as {"result":{"eventKey":value}}.
     * The receiver is the fixed manager object, not callbackObjectName.
     */
    final void sendMessage(String key, String value) {
        JSONObject root = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            result.put("eventKey", value);
            root.put(RESULT_KEY, result);
        } catch (JSONException e) {
            Logger.d("UnityCommonJSONException = %s", e.getMessage());
        }
        UnityPlayer.UnitySendMessage(UNITY_TARGET_OBJECT, key, root.toString());
        Logger.d("UnityCommon = sendMessage() To Unity = %s %s", key, value);
    }
}
