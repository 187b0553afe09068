/*
 * Finds the app package behind the current Binder call and decides whether it may use the service,
 * using one static signature trust cache shared by every caller. A caller typically resolves the
 * name with getCallingPackage and passes it to isCallerAllowed, while reset drops cached trust
 * decisions so that later checks work them out again.
 */
package com.lanrilor.sdk.p2p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.text.TextUtils;

import com.lanrilor.util.SignatureTrustCache;

public class CallerVerifier {
    private static final String TAG = "ServiceSecurity";
    private static final SignatureTrustCache verifier = new SignatureTrustCache();

    public static void reset() {
        verifier.clearCache();
    }

    public static String getCallingPackage(Context context) {
        String caller = "";
        try {
            String packageName;
            // The caller's uid is read before the identity is cleared, because after clearing
            // Binder reports this process's own uid.
            int callerId = Binder.getCallingUid();
            PackageManager pm = context.getPackageManager();
            // The package lookup runs under this process's identity, and the finally block
            // restores the caller's identity even if getNameForUid throws.
            final long token = Binder.clearCallingIdentity();
            try {
                packageName = pm.getNameForUid(callerId);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
            // A null or empty name, like any exception, yields "", which isCallerAllowed always
            // rejects.
            return !(null == packageName || packageName.length() <= 0) ? packageName : caller;
        } catch (Exception ignore) {
        }

        return caller;
    }

    public static boolean isCallerAllowed(String caller, Context context) {
        if (TextUtils.isEmpty(caller)) {
            return false;
        }

        final boolean allow = CallerVerifier.verifier.checkPackageTrusted(caller, context.getPackageManager(), context);

        final String logMessage = "permission check in " + context.getPackageName() + " for package " + caller + " returned: " + allow;

        return allow;
    }

    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
