/*
 * Stand-in for the logging entry points of the settings_jni native library: a message logged
 * through the library reaches the handler registered on the Kotlin side once one is set.
 */
package com.vmware.xsw.settings.logger;

public final class SettingsJniLog {

    private static volatile boolean loggerSet;

    private SettingsJniLog() {
    }

    public static void loggerSet() {
        loggerSet = true;
    }

    public static void log(int level, String message) {
        if (loggerSet) {
            Logger.logWithLogger(level, message);
        }
    }
}
