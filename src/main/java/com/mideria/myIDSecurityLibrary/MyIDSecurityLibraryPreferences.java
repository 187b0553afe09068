/*
 * Keeps two integer settings, the identity source and the user authentication mechanism, in the
 * application's default SharedPreferences, and reads string values from the application's manifest
 * meta-data. The constructor resolves the SharedPreferences once from the given context. Each
 * getter returns 0 when its key was never written and logs the value at debug level, while each
 * setter writes one key synchronously.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class MyIDSecurityLibraryPreferences {
    private static final String SOURCE_PREFERENCE_KEY = "MyIDSecurityLibraryIdentitySource";
    private static final String USER_AUTHENTICATION_PREFERENCE_KEY = "MyIDSecurityLibraryUserAuthenticationMechanism";

    private Context context;

    public MyIDSecurityLibraryPreferences(Context context)
    {
        setContext(context);
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    private void setContext(Context context)
    {
        this.context = context;
    }

    private SharedPreferences _sharedPreferences;

    public int getIdentitySourcePreference () {
        // A source that was never stored reads as 0.
        int identitySourcePreference = _sharedPreferences.getInt(SOURCE_PREFERENCE_KEY, 0);
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Identity Source Preference: " + identitySourcePreference);
        return identitySourcePreference;
    }

    public int getUserAuthenticationMechanismPreference () {
        int userAuthenticationMechanismPreference = _sharedPreferences.getInt(USER_AUTHENTICATION_PREFERENCE_KEY, 0);
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "User authentication preference: " + userAuthenticationMechanismPreference);
        return userAuthenticationMechanismPreference;
    }

    // Reads a string value from the application's manifest meta-data
    public String namedSetting (String id) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // With no meta-data in the manifest, or a value that is not a String, the lookup
            // throws; the generic catch below logs it and an empty string is returned.
            String value = (String) aBundle.get(id);
            return value != null ? value : "";
        } catch (PackageManager.NameNotFoundException ignore) {
        } catch (Exception error) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "namedSetting " + id + " exception: " + error.toString());
        }
        return "";
    }

    public void setIdentitySourcePreference(int value)
    {
        // commit writes synchronously, so the value is already stored when the method returns.
        _sharedPreferences.edit().putInt(SOURCE_PREFERENCE_KEY, value).commit();
    }

    public void setUserAuthenticationMechanismPreference(int value)
    {
        _sharedPreferences.edit().putInt(USER_AUTHENTICATION_PREFERENCE_KEY, value).commit();
    }
}
