/*
 * Answers the advertising ID from a static value that setAdvertisingId sets, not from Google Play
 * services; unlike the library, getAdvertisingIdInfo here also runs on the main thread, where the
 * real call throws IllegalStateException.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising-ID client: answers the advertising ID and the
 * limit-ad-tracking choice that a test or the example set on the device.
 */
public class AdvertisingIdClient {
    private static Info deviceInfo;

    /** Sets the device's advertising ID and whether the user limited ad tracking; a null id clears it. */
    public static void setAdvertisingId(String id, boolean limitAdTracking) {
        deviceInfo = id == null ? null : new Info(id, limitAdTracking);
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            throw new GooglePlayServicesRepairableException(status);
        } else if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
        if (deviceInfo == null) {
            throw new IOException("No advertising ID is set on this device");
        }
        return deviceInfo;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
