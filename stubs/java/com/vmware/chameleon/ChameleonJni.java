/*
 * Stand-in for the chameleon_jni native library (the JavaScript device-driver engine, not served
 * by any registry). The engine itself is not rebuilt: this keeps the state the app hands it
 * (configuration, path mappings, started or not) and evaluates no script.
 */
package com.vmware.chameleon;

import java.util.HashMap;
import java.util.Map;

public final class ChameleonJni {

    private static ConfigurationExt configuration;
    private static volatile boolean loggerSet;
    private static final Map<String, String> STORAGE_PATHS = new HashMap<>();
    private static final Map<String, String> RESOURCE_PATHS = new HashMap<>();

    private ChameleonJni() {
    }

    public static synchronized void startChameleonContext(ConfigurationExt config) {
        configuration = config;
    }

    public static synchronized void stop() {
        configuration = null;
        STORAGE_PATHS.clear();
        RESOURCE_PATHS.clear();
    }

    /** No driver script runs, so no driver ever registers an event. */
    public static synchronized boolean hasDeviceDriverEvent(String eventId) {
        return false;
    }

    public static synchronized void emitDeviceDriverEvent(String eventId, String eventData, boolean isJson) {
        if (configuration == null) {
            throw new IllegalStateException("Chameleon context not started");
        }
    }

    public static synchronized void setStoragePathMapping(String prefix, String path) {
        STORAGE_PATHS.put(prefix, path);
    }

    public static synchronized void setResourcePathMapping(String prefix, String path) {
        RESOURCE_PATHS.put(prefix, path);
    }

    /** Without a script engine nothing is evaluated. */
    public static synchronized boolean evaluateJavascript(String script) {
        return false;
    }

    public static void loggerSet() {
        loggerSet = true;
    }

    /** The engine's log goes back to the handler registered on the Kotlin side once one is set. */
    public static void log(int level, String message) {
        if (loggerSet) {
            com.vmware.chameleon.logger.Logger.logWithLogger(level, message);
        }
    }
}
