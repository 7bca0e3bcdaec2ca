/*
 * Drives PushIntentService with simulated GCM pushes and reads back what NotificationManager was
 * asked to post. deliver runs the whole chain synchronously: the ordered broadcast, a main-looper
 * idle so the receiver runs, and then the service the receiver started, built, handled and
 * destroyed by Robolectric. Text pushes must give a big-text notification whose tap opens the
 * game's URI. Image pushes must give a big-picture one, fetched from the contents server while a
 * wake lock is held, and each push must keep its own notification.
 */
package com.galvano.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.ServerTestCase;
import com.galvano.platform.unity.PushIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import standin.PushRoutes;

/**
 * Pushes reach the app as Android delivers them: an ordered broadcast to PushBroadcastReceiver,
 * which starts PushIntentService.
 */
public class PushNotificationTest extends ServerTestCase {

    /**
     * Extras come as alternating key/value strings, so push("title", "Event") puts title=Event; an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Intent push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private void deliver(Intent push) {
        context.sendOrderedBroadcast(push, null);
        // The broadcast is handled on the main looper, so without idling no service would have
        // been started yet.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        // Each push gets a fresh service instance that is destroyed after handling, which is the
        // case the third test relies on.
        Robolectric.buildIntentService(PushIntentService.class, started).create().handleIntent().destroy();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aTextPushShowsATextNotificationThatOpensTheGame() throws Exception {
        deliver(push("title", "Event", "msg", "Double rewards today"));

        Notification notification = notifications().get(0);
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double rewards today", notification.extras.getString(Notification.EXTRA_TEXT));
        // The app's icon is the small icon, without which Android posts nothing.
        assertEquals(android.R.drawable.sym_def_app_icon, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("com.galvano.app.1001://?", tap.getDataString());
    }

    @Test
    public void aPushWithAnImageShowsTheDownloadedPicture() throws Exception {
        // The image URL points at the contents server's push route, which serves a picture of
        // PushRoutes.IMAGE_WIDTH by IMAGE_HEIGHT.
        deliver(push("title", "Event", "msg", "New costume", "img", GalvanoConfig.getContentsServer() + "/push/image"));
        // The device stays awake until the picture is in.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The picture arrives after handleIntent returns, so the notification appears later; the
        // wake lock must be released once it is posted.
        await(() -> !notifications().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Notification notification = notifications().get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(PushRoutes.IMAGE_WIDTH, picture.getWidth());
        assertEquals(PushRoutes.IMAGE_HEIGHT, picture.getHeight());
    }

    @Test
    public void eachPushKeepsItsOwnNotificationAcrossServiceInstances() {
        deliver(push("title", "First", "msg", "one"));
        deliver(push("title", "Second", "msg", "two"));

        // Two notifications mean the second push did not replace the first, so the two posts did
        // not share an id and tag.
        assertEquals(2, notifications().size());
    }

    @Test
    public void aMessageOfAnotherTypeIsIgnored() {
        // Even with a title and text, a push whose message_type is deleted_messages must post
        // nothing.
        deliver(push("message_type", "deleted_messages", "title", "Event", "msg", "text"));

        assertTrue(notifications().isEmpty());
    }
}
