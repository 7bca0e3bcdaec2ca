/*
 * Turns incoming GCM push messages into status-bar notifications. onHandleIntent runs on the
 * IntentService worker thread and reads the title, message and optional image URL extras. It then
 * either posts a big-text notification directly, or asks the shared image loader for the bitmap
 * and posts a big-picture notification from the loader's callback. Both notification paths open
 * the same custom-scheme view intent and take their ids from the shared static counter. The wake
 * lock held by the broadcast receiver is released after posting, or at once when the message is
 * skipped.
 */
package com.galvano.platform.unity;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galvano.android.image.ImageWorker;
import com.galvano.android.utils.Logger;
import com.galvano.android.utils.ObjectUtils;
import com.galvano.platform.ImageLoader;
import com.galvano.platform.Galvano;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lint's DefaultLocale check is suppressed because String.format is called without an explicit
 * Locale when building the launch scheme.
 */
@SuppressLint("DefaultLocale")
public class PushIntentService extends IntentService {
    private static final String TAG = "[GcmIntentService]";
    private static final String MESSAGE_TAG = "msg";
    private static final String IMAGE_TAG = "img";
    private static final String TITLE_TAG = "title";

    /**
     * Looked up again and overwritten on every notification, so it only ever holds the most recent
     * lookup.
     */
    private NotificationManager mNotificationManager;

    /**
     * Every notify takes incrementAndGet, so the first notification gets id 2. A new id each time
     * keeps every push as its own entry instead of replacing the one before. The counter is static
     * because the service is destroyed whenever its queue empties.
     */
    private static AtomicInteger notificationIdentifier = new AtomicInteger(1);

    /**
     * The name handed to the superclass becomes the name of the IntentService worker thread.
     */
    public PushIntentService() {
        super(TAG);
    }

    /**
     * Uses the application's own icon resource, which serves as the small icon in both paths and
     * is also decoded as the large icon in the text-only path.
     */
    private int getIconResId() {
        return getApplication().getApplicationInfo().icon;
    }

    /**
     * The numeric game code is formatted into the URI scheme, so a tap is routed to whichever
     * activity registers that game's scheme.
     */
    private Intent getLanuchIntent() {
        String scheme = String.format("com.galvano.app.%d://?", Galvano.getGameCode());
        Logger.d("%sIntent Custom scheme = %s", TAG, scheme);

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(scheme));

        return viewIntent;
    }

    private void sendNotification(String title, String message) {
        Bitmap bmImg = BitmapFactory.decodeResource(this.getResources(), getIconResId());

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place; because the launch intent is always the same, all taps
        // lead to the same target.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getLanuchIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getIconResId())
                .setLargeIcon(bmImg)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        // When expanded, the full message is shown as big text under the same title; the collapsed
        // view shows contentText instead.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setSummaryText("Galvano");
        bigStyle.setBigContentTitle(title);
        bigStyle.bigText(message);

        mBuilder.setStyle(bigStyle);
        mBuilder.setContentIntent(contentIntent);
        // Only vibration comes from the defaults; the sound is set explicitly to the system
        // notification tone.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationIdentifier.incrementAndGet(), mBuilder.build());
    }

    /**
     * The picture variant sets no large icon, and the message moves into the summary line beneath
     * the image.
     */
    private void sendNotification(String title, String message, Bitmap image) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getLanuchIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getIconResId())
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
        bigStyle.setBigContentTitle(title);
        bigStyle.setSummaryText(message);
        bigStyle.bigPicture(image);

        mBuilder.setStyle(bigStyle);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationIdentifier.incrementAndGet(), mBuilder.build());

        Logger.d("%sNotification = #%d title = %s  messsage = %s image = %s", TAG, notificationIdentifier.intValue(), title, message, image.toString());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType classifies the intent, for example as a regular message, a send error or
        // a deleted-messages notice; only the regular type passes the check below.
        String messageType = gcm.getMessageType(intent);

        Logger.d("%sonHandleIntent(), Extras = %s, messageType = %s", TAG, extras.toString(), messageType);

        // An intent with empty extras falls straight through to the wake-lock release.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                // Only plain GCM messages are shown; other message types are ignored.

                final String title = extras.getString(TITLE_TAG);
                final String message = extras.getString(MESSAGE_TAG);
                final String title_img = extras.getString(IMAGE_TAG);

                // A missing or empty img extra gets a text notification at once. Otherwise the
                // picture notification is posted only when the loader calls back with the bitmap,
                // and the wake lock is held until then.
                if (ObjectUtils.isEmpty(title_img)) {
                    sendNotification(title, message);
                } else {
                    Logger.d("%sRequest Image load = %s", TAG, title_img);

                    final ImageLoader loader = ImageLoader.getInstance(this);
                    loader.loadBitmap(title_img, new ImageWorker.ImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(Bitmap value) {
                            sendNotification(title, message, value);
                            Logger.d("%s%s", TAG, "Completed load image");
                            // The wake lock is released here, only after the picture notification
                            // has been posted.
                            PushBroadcastReceiver.completeWakefulIntent(intent);
                        }
                    });
                    // Returning skips the release at the end of the method, so the lock stays held
                    // until the loader's callback releases it.
                    return;
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PushBroadcastReceiver.completeWakefulIntent(intent);
    }
}
