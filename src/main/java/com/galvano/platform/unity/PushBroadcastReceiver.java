/*
 * Hands every received broadcast to PushIntentService by retargeting the intent's component. The
 * service is started through WakefulBroadcastReceiver, so a wake lock is held while it starts.
 */
package com.galvano.platform.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.galvano.android.utils.Logger;

public class PushBroadcastReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "[GcmBroadcastReceiver]";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        ComponentName comp = new ComponentName(context.getPackageName(),
                PushIntentService.class.getName());

        startWakefulService(context, (intent.setComponent(comp)));

        // RESULT_OK matters only for ordered broadcasts.
        setResultCode(Activity.RESULT_OK);

		Logger.d(TAG + "onReceive, intent" + " = %s", intent.toString());
    }
}
