/*
 * Drives ExampleGameActivity under Robolectric against a local server and prints one line per
 * step: initialization, push-token registration, the guest login through the overlay button, a
 * second login on stored tokens, and logout. The server listens on the port of the configured
 * server URL, so the SDK's requests reach it. Each step waits with waitFor, which keeps running
 * the main looper so that callbacks posted there by request threads are delivered. The activity's
 * public states list and statusCallback let the test read and repeat the login.
 */
package com.galvano.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.view.View;

import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import standin.PushRoutes;
import standin.StandInServer;

/**
 * Runs the example game under Robolectric against the stand-in server, and prints what each call
 * returned: mvn -B test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        // Installed apps are signed; Robolectric's package has no signature of its own.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galvano.example").signatures = new Signature[]{new Signature("0123456789abcdef")};
        // The server is up before the game starts, on the settings that Galvano.initialize reads.
        Galvano.initialize(RuntimeEnvironment.getApplication());
        // The port is parsed from the server_url setting just loaded, and the server gets the same
        // client secret the app was configured with.
        StandInServer server = StandInServer.start(URI.create(GalvanoConfig.getContentsServer()).getPort(), Galvano.getClientSecret());
        try {
            // setup() runs onCreate, so initialization and the first login start here.
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            print("initialize: client secret " + Joyple.getInstance().getClientSecret() + ", server " + GalvanoConfig.getContentsServer());
            // Waits until PushRoutes.tokens has at least one entry before printing it.
            waitFor(() -> !PushRoutes.tokens.isEmpty());
            print("push tokens at the server: " + PushRoutes.tokens);
            print("login: quick-login overlay shown = " + Joyple.isQuickLoginVisible);

            // The guest button is looked up by resource name in the app package, the same way
            // JR.id does, and then clicked.
            game.findViewById(game.getResources().getIdentifier("joyple_login_guest_area", "id", game.getPackageName())).performClick();
            waitFor(() -> game.states.size() >= 1);
            print("guest button: " + game.states + ", session " + JoypleSession.getState() + ", login type " + JoypleSession.getLoginType()
                    + ", overlay " + (Joyple.getInstance().getQuickLoginView().getVisibility() == View.GONE ? "gone" : "shown"));

            Joyple.getInstance().login(game, game.statusCallback);
            // The click produced one state; the repeat login must add at least two more, which
            // subList(1, ...) then prints on their own.
            waitFor(() -> game.states.size() >= 3);
            print("login with stored tokens: " + game.states.subList(1, game.states.size()));

            Joyple.getInstance().logout();
            print("logout: " + game.states.get(game.states.size() - 1) + ", has stored token " + Joyple.getInstance().hasPreferencesToken());
            // Waits until PushRoutes.tokens is empty again after the logout.
            waitFor(PushRoutes.tokens::isEmpty);
            print("push tokens at the server: " + PushRoutes.tokens);
        } finally {
            // Runs even when a step throws, so the server is always stopped.
            server.stop();
        }
    }

    /**
     * Polls the condition for up to 10 seconds, idling the main looper and sleeping 5 ms between
     * checks. Robolectric runs posted main-thread tasks only when idled, so without it posted
     * callbacks would never arrive. On timeout it returns without failing, and the next print
     * shows whatever state was reached.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
