package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' Google Cloud Messaging client (the GCM service itself was
 * shut down): it tells the type of a received push and makes up the registration id of this app
 * for a sender, the same id each time for the same app and sender.
 */
public class GoogleCloudMessaging {

    /** The type of a message that carries the sender's data. */
    public static final String MESSAGE_TYPE_GCM = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The intent's message_type extra; a push without one carries data. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_GCM : type;
    }

    /** Registers this app for the sender's pushes and returns its registration id. */
    public String register(String senderId) throws IOException {
        // Play services fetches this id from the GCM servers over the network; this stub derives
        // it locally, with no network call.
        return UUID.nameUUIDFromBytes((context.getPackageName() + "/" + senderId).getBytes("UTF-8")).toString();
    }
}
