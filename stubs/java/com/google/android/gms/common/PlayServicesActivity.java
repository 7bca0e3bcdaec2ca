package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the screens that Google Play services shows itself (the sign-in resolution and the
 * Play Games achievements, leaderboards and quests). It shows what the screen is about; Back gives
 * RESULT_CANCELED as those screens do. A run plays the user's part by giving the activity that
 * started it a result. The app that runs it declares it in its manifest.
 */
public class PlayServicesActivity extends Activity {

    /** An explicit intent for the screen named by action, showing text. */
    public static Intent intent(Context context, String action, String text) {
        return new Intent(context, PlayServicesActivity.class).setAction(action).putExtra("text", text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getAction() + "\n" + getIntent().getStringExtra("text"));
        setContentView(text);
    }
}
