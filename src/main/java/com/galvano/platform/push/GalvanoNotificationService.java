/*
 * Registers the device with GCM and passes the resulting id to the game server. init reads the
 * sender id from the app's meta-data, runs the blocking GCM register on a new thread, stores the
 * id in pushToken and posts it to /push/register. requestUnregisterPushToken later posts that same
 * stored id with a user key to /push/unregister. Both server calls carry the client secret and
 * report through GalvanoResponseHandler.
 */
package com.galvano.platform.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.HttpMethod;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.utils.Logger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoEvent;
import com.galvano.platform.GalvanoEventReceiver;
import com.galvano.platform.GalvanoResponseHandler;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Registers the device for the game's pushes: it gets a registration id from GCM for the sender
 * id in the meta-data com.galvano.platform.push.gcm_id and hands it to the game server, which
 * sends the pushes that PushBroadcastReceiver receives.
 */
public class GalvanoNotificationService {

    private static final String TAG = "[GalvanoNotificationService]";
    private static final String GCM_ID_KEY = "com.galvano.platform.push.gcm_id";
    private static final String PUSH_REGISTER_API = "/push/register";
    private static final String PUSH_UNREGISTER_API = "/push/unregister";

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls get the same
     * object.
     */
    private static GalvanoNotificationService instance;

    /** This device's registration id, handed to the game server. */
    private volatile String pushToken = "";

    public static synchronized GalvanoNotificationService getInstance() {
        if (instance == null) {
            instance = new GalvanoNotificationService();
        }
        return instance;
    }

    /**
     * Registers the device for pushes. GCM registration blocks, so it runs off the main thread;
     * without a sender id in the meta-data nothing is registered.
     */
    public void init(Context context) {
        // getSenderId gives null when the package info or the meta-data bundle is missing.
        final String senderId = getSenderId(context);
        if (ObjectUtils.isEmpty(senderId)) {
            Logger.d("%sinit, no sender id", TAG);
            return;
        }
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Each init call starts its own thread, so calling it twice registers twice and posts
        // twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // pushToken is volatile because this thread writes it while
                    // requestUnregisterPushToken may read it from another. It is assigned before
                    // the server call, so it holds the id even when posting it fails.
                    pushToken = gcm.register(senderId);
                    requestRegisterPushToken(pushToken);
                } catch (IOException e) {
                    // A failed registration is only logged: pushToken keeps its previous value,
                    // and nothing is retried.
                    Logger.d("%sGCM registration failed, %s", TAG, e);
                }
            }
        }).start();
    }

    private static String getSenderId(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Bundle.getString returns null for an absent key, so every failing path of this
            // lookup ends in null.
            return metaData == null ? null : metaData.getString(GCM_ID_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void requestRegisterPushToken(String registrationId) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(PUSH_REGISTER_API)
                .method(HttpMethod.POST)
                .addParameters("client_secret", Galvano.getClientSecret())
                .addParameters("push_token", registrationId);

        // The outcome goes only to the log; callers of init learn nothing of it.
        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.PUSH_TOKEN_REGISTER_SUCCESS, GalvanoEvent.PUSH_TOKEN_REGISTER_FAILED}, new GalvanoEventReceiver() {
            @Override
            public void onSuccessEvent(GalvanoEvent event, JSONObject result) {
                Logger.d("%s%s", TAG, event.name());
            }

            @Override
            public void onFailedEvent(GalvanoEvent event, int errorCode, String errorMessage) {
                Logger.d("%s%s %d %s", TAG, event.name(), errorCode, errorMessage);
            }
        }));
    }

    /**
     * Tells the game server to send the user's pushes no more to this device.
     */
    public void requestUnregisterPushToken(String userKey, GalvanoEventReceiver receiver) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(PUSH_UNREGISTER_API)
                .method(HttpMethod.POST)
                .addParameters("client_secret", Galvano.getClientSecret())
                .addParameters("userkey", userKey)
                .addParameters("push_token", pushToken);

        // Sends the pushToken stored by init's thread, so what the server receives depends on an
        // earlier registration having completed.
        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(new GalvanoEvent[]{GalvanoEvent.PUSH_TOKEN_UNREGISTER_SUCCESS, GalvanoEvent.PUSH_TOKEN_UNREGISTER_FAILED}, receiver));
    }
}
