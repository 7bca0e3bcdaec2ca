/*
 * Exposes NativeResources's metadata lookup under the name getMetadata, passing context and key
 * through unchanged.
 */
package com.galvano.android.utils;

import android.content.Context;

import com.galvano.platform.unity.NativeResources;

/**
 * The running package's signing and manifest data, as NativeResources reads them.
 */
public class ApplicationUtils extends NativeResources {

    public static String getMetadata(Context context, String key) {
        return getMetaData(context, key);
    }
}
