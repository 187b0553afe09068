package com.lanrilor.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.lanrilor.crypto.CipherStore;
import com.lanrilor.sdk.SDKClearAction;
import com.lanrilor.sdk.context.SDKContextHolder;

import java.util.Arrays;
import java.util.List;

/**
 * Contains methods/tools to perform Preference-based actions.
 */
public final class SecurePreferenceUtils
{
    private static final String PREFERENCE_TAG = "SecurePreferenceUtils";

    /**
     * Resets the holder, then re-initializes it with cipherStore before clearing, so the wipe goes
     * through a freshly set-up context.
     */
    public static void wipeSecureData(Context context, CipherStore cipherStore)
    {
        SDKContextHolder.resetInstance();
        SDKContextHolder.getInstance().configure(context, cipherStore);
        SDKContextHolder.getInstance().getClearAction().clearSecurePreference(SDKClearAction.Type.ALL);
    }

    /**
     * This method is used to zeroize the string type preferences indicated in
     * {@literal listPreferenceKey}. The value of each {@literal key} in
     * {@literal preferenceToUpdate} is overwritten with '0' characters.
     *
     */
    public static void zeroizeStringPreferences(@NonNull SharedPreferences preferenceToUpdate, @NonNull List<String> listPreferenceKey)
    {
        SharedPreferences.Editor editor = preferenceToUpdate.edit();
        char[] zeroChars;
        for (String key : listPreferenceKey)
        {
            try
            {
                String emptyString = "";
                // A missing key reads as empty and is left as it is.
                String value = preferenceToUpdate.getString(key, emptyString);
                //zeroize the content.
                if (value.length() > 0)
                {
                    zeroChars = new char[value.length()];
                    java.util.Arrays.fill(zeroChars, '0');
                    // The replacement keeps the original length, so the stored value no longer
                    // holds its content but keeps its size.
                    editor.putString(key, new String(zeroChars));
                }
            }
            catch (ClassCastException e)
            {
                // the key does not store a string value
            }
        }
        // commit writes synchronously. This lets the check below read the stored values.
        editor.commit();

        //check for zeroized property
        String emptyString = "";
        for (String key : listPreferenceKey)
        {
            try
            {
                String value = preferenceToUpdate.getString(key, emptyString);
                if (value.length() > 0)
                {
                    zeroChars = new char[value.length()];
                    Arrays.fill(zeroChars, '0');
                    // This check only logs. Keys that are not fully zeroed are reported and left
                    // unchanged.
                    if (!Arrays.equals(zeroChars, value.toCharArray()))
                    {
                        LanriLorLog.error(PREFERENCE_TAG, "key: " + key + "is not zeroized properly");
                    }
                }
            }
            catch (ClassCastException e)
            {
                // the key does not store a string value
            }
        }
    }
}
