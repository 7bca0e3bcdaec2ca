/*
 * Runs a minimal game screen that starts the platform, then the account SDK, then a login. Each
 * session state the login callback reports is recorded in arrival order for the launcher to read.
 * Activity results and permission answers are passed on to the account SDK's helper.
 */
package com.galvano.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.galvano.platform.Galvano;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleActivityHelper;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game: it initializes the platform and the account SDK, then logs in, as a game does.
 * Every session state the SDK reports is kept in order.
 */
public class ExampleGameActivity extends Activity {

    /**
     * Filled only by statusCallback and read by the launcher; entries are never removed, so index
     * 0 stays the first reported state.
     */
    public final List<String> states = new ArrayList<String>();

    public final JoypleSession.JoypleStatusCallback statusCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
            // A state without an exception is stored as its name alone; with one, the error code
            // follows after a space, so a state X failing with code 7 becomes "X 7".
            states.add(exception == null ? state.name() : state.name() + " " + exception.getErrorCode());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));

        // Runs first so the manifest settings, such as the server URL and client secret, are
        // loaded before the account SDK is initialized and asked to log in.
        Galvano.initialize(this);
        Joyple.getInstance().initialize(this);
        Joyple.getInstance().login(this, statusCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the account SDK's helper is never told of activity results.
        JoypleActivityHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JoypleActivityHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
