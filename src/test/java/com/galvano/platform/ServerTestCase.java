/*
 * Base class for tests that need a running server. Before each test it gives the Robolectric
 * package a signature, initializes Galvano from the app's settings, and starts StandInServer on
 * the contents server's port with the client secret; after each test it stops that server. await
 * lets a test wait for replies delivered on the main looper.
 */
package com.galvano.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * A test on the example app's settings, with the stand-in server on the port they name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    protected Context context;
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Installed apps are signed; Robolectric's package has no signature of its own.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{new Signature("0123456789abcdef")};
        Galvano.initialize(context);
        server = StandInServer.start(URI.create(GalvanoConfig.getContentsServer()).getPort(), Galvano.getClientSecret());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once;
        // any exception the condition throws passes to the caller.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling the main looper runs the callbacks posted to it, which sleeping alone would
            // never run.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }
}
