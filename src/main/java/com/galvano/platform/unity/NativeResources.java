/*
 * Reads values from the app's own package: a Base64 SHA-1 hash of the signing certificate and
 * String entries from the manifest meta-data. Both methods return a fallback instead of throwing
 * when the lookup fails.
 */
package com.galvano.platform.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.galvano.platform.account.internal.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NativeResources {
	
	private static final String TAG = "[NativeResources]";
	
	public static final String getKeyHash(Context context){
		try {
			PackageInfo  info =  context.getPackageManager().getPackageInfo(context.getPackageName(), 
																		PackageManager.GET_SIGNATURES);
			// Returns on the first pass, so only the first signature is hashed. With no
			// signatures, or on a caught error, the result is "".
			for (int i = 0; i < info.signatures.length; i++) 
			{
				Signature signature = info.signatures[i];
				// "SHA" selects SHA-1. Base64.DEFAULT ends the string with a newline.
				MessageDigest messageDigest = MessageDigest.getInstance("SHA");
				messageDigest.update(signature.toByteArray());
				String keyHash =  Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
				Logger.d(TAG + "KeyHash:%s", keyHash);
				return keyHash;	
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.d(TAG + "getKeyHas Error:" + "%s", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Logger.d(TAG + "getKeyHas Error:" + "%s", e.getMessage());
		}
		return "";	
	}
	
	public static final String getMetaData(Context context,String key)
	{
		try 
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
											context.getPackageName(), PackageManager.GET_META_DATA);	
			// Null when there is no meta-data, no such key, or a value that is not a String.
			if(ai.metaData != null)
			{
				return ai.metaData.getString(key);
			}
			
		}catch (PackageManager.NameNotFoundException e) 
		{
			
		}
		return null;
		
	}
}
