/*
 * Caches two static flags: whether the app is debuggable and whether its package is the test
 * package. It also starts rolling logging. Both getters return false until refreshFlags or
 * initLogging gets a non-null context.
 */
package app.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lanrilor.log.rolling.RollingLogManager;

import sdk.core.context.model.SdkContext;

public class RuntimeEnvironment {
    private static final String TEST_PACKAGE = "com.lanrilor.core.test";
    private static boolean debuggable;
    private static boolean testPackage;

    public static void refreshFlags(Context context) {
        // A null context keeps both flags at their previous values rather than clearing them.
        if (context == null) {
            return;
        }
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        testPackage = context.getPackageName().equals(TEST_PACKAGE);
    }

    public static void initLogging(Context context, SdkContext config) {
        refreshFlags(context);
        RollingLogManager.initialize(context, config);
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    @Deprecated
    public static boolean checkDebuggable(Context context) {
        // Reads the flag fresh on each call, unlike isDebuggable, which returns the cached value.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTestPackage() {
        return testPackage;
    }
}
