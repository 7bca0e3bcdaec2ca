/*
 * Checks NativeResources: the key hash is the Base64 of the SHA-1 of the package's first
 * signature, ending in a newline, and it is empty when the package has no signatures. Meta-data
 * lookups give the manifest's string value, or null for an absent key.
 */
package com.galvano.platform.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import com.galvano.platform.ServerTestCase;

import org.junit.Test;

public class NativeResourcesTest extends ServerTestCase {

    @Test
    public void keyHashIsTheBase64Sha1OfTheFirstSignature() {
        assertEquals("DKLq21KawuY6v5tK49+O4SHxBUc=\n", NativeResources.getKeyHash(context));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[0];
        assertEquals("", NativeResources.getKeyHash(context));
    }

    @Test
    public void metaDataIsTheManifestsStringValue() {
        assertEquals("GOOGLE", NativeResources.getMetaData(context, "com.galvano.platform.market"));
        assertNull(NativeResources.getMetaData(context, "com.galvano.platform.absent"));
    }
}
