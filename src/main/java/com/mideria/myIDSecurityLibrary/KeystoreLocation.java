/*
 * Holds a process-wide keystore file path as static state. The path starts at a fixed default, can
 * be reset to it, or can point to a file under the app's data directory.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public final class KeystoreLocation {
	
	private static final String KEY_CHAIN_LOCATION = "/data/data/com.mideria.settings/MideriaKeyChainV1";
	private static String mKeyStoreLocation = "/data/data/com.mideria.settings/MideriaKeyChainV1";
	private static Context mContext;

	public static String getKeystoreLocation() {
		return mKeyStoreLocation;
	}
	
	public static void setContext(Context context) {
		mContext = context;
	}
	
	public static void setDefaultKeystoreLocation() {
		mKeyStoreLocation = KEY_CHAIN_LOCATION;
	}
	
	/**
	 * Requires setContext first. Without it the exception is caught and logged, and the previous
	 * path stays.
	 */
	public static void setPackageNameKeystoreLocation() {
		try {
			ApplicationInfo appInfo = mContext.getApplicationInfo();
			String keychaindir = appInfo.dataDir;
			mKeyStoreLocation = keychaindir + "/IntercedeKeyChainV1";
		}
		catch (Exception e) {
			MyIDSecurityLibraryPrivate.log(Log.ERROR, "setPackageNameKeystoreLocation exception: " + e.toString());
		}
	}
}
