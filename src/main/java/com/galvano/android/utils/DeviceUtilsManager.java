/*
 * Answers device questions for the SDK: manifest permissions, network country code, device id,
 * local IPv4 address, and whether the Korean service applies. The instance methods read the
 * context saved by Galvano.initialize, so that must have run first; isValidPermission takes its
 * own context instead.
 */
package com.galvano.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvano.platform.Galvano;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * Facts about the device the SDK runs on.
 */
public class DeviceUtilsManager {

    public static final boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private static final String KOREA_MCC = "450";

    private static final DeviceUtilsManager instance = new DeviceUtilsManager();

    public static DeviceUtilsManager getInstance() {
        return instance;
    }

    /** True when the app's manifest declares the permission. */
    public static boolean isValidPermission(Context context, String permission) {
        try {
            // Checks the permissions the manifest requests, not whether they are granted; a
            // package that requests none gives null, which counts as false.
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && java.util.Arrays.asList(requested).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The mobile country code of the network operator, "" when there is none. */
    public String getMcc() {
        TelephonyManager telephony = (TelephonyManager) Galvano.getStaticContext().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony == null ? null : telephony.getNetworkOperator();
        // The operator string starts with the three-digit country code, so "12345" gives "123";
        // null, no telephony service or fewer than three characters give "".
        return operator == null || operator.length() < 3 ? "" : operator.substring(0, 3);
    }

    public String getDeviceId() {
        // Can be null when the setting is absent.
        return Settings.Secure.getString(Galvano.getStaticContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The device's first non-loopback IPv4 address, "" when there is none. */
    public String getLocalIpAddress() {
        try {
            // Interfaces and addresses are scanned in the order the system lists them, so the
            // first match wins; IPv6 and loopback addresses are skipped.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is only logged, and the method then returns "".
            Logger.d("getLocalIpAddress: %s", e);
        }
        return "";
    }

    /** The Korean service applies on a Korean network, or on a Korean device without one. */
    public boolean isServiceLocaleKorea() {
        String mcc = getMcc();
        // With a country code, only "450" counts; with none, the default locale's country must
        // equal Locale.KOREA's "KR".
        return mcc.isEmpty() ? Locale.KOREA.getCountry().equals(Locale.getDefault().getCountry()) : KOREA_MCC.equals(mcc);
    }
}
