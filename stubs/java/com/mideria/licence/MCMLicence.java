package com.mideria.licence;

import android.content.Context;

/**
 * Stand-in for the MyID SDK's licence check, which lives in its native library
 * (MCMAppNativeLibrary) and answers from the licence the vendor issues to an application. Neither
 * the native library nor a licence can be had here, so this check always answers unlicensed.
 */
public final class MCMLicence {

    private MCMLicence() {
    }

    public static boolean isLicensed(Context context) {
        return false;
    }
}
