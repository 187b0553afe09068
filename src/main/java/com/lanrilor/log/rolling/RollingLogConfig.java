/*
 * Holds the rolling-log settings, read once from the app's default SharedPreferences when
 * constructed. Setters change only the in-memory copy and return this for chaining. Nothing
 * reaches storage until save(), which writes back each value that differs from its stored or
 * default value, always writes the start-rolling flag, and commits.
 */
package com.lanrilor.log.rolling;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RollingLogConfig {

    /**
     * Minutes: RollingLogManager.isTimedOut compares elapsed minutes against this, so 240 means
     * four hours.
     */
    public static final int DEFAULT_LOG_DURATION = 240;
    /**
     * Bytes: PersistLogTask rotates the live file once its length reaches this, and
     * RollingLogSender uses it as its initial buffer capacity.
     */
    public static final int DEFAULT_MAX_FILE_SIZE = 350000;

    private static final String KEY_LOG_ACTION = "log_action";
    private static final String KEY_LOG_LEVEL = "log_level";
    private static final String KEY_LOG_TYPE = "log_type";
    private static final String KEY_LOG_DURATION = "log_duration";
    private static final String KEY_MAX_FILE_SIZE = "max_rolling_file_size";
    private static final String KEY_MAX_BACKUP_FILES = "max_backup_log_files";
    /**
     * Milliseconds since the epoch. A value of 0 means unset, and RollingLogManager treats that as
     * timed out.
     */
    private static final String KEY_START_LOGGING_TIME = "start_logging_time";
    /**
     * Master switch: RollingLogManager queues entries only while this is true.
     */
    private static final String KEY_START_ROLLING = "start_rolling";
    private static final String KEY_COMPATIBILITY_MODE = "log_compatibility_mode";

    protected final SharedPreferences prefs;

    private int logAction;
    private int logLevel;
    private int logType;
    private int logDuration;
    private int maxFileSize;
    private int maxBackupFiles;
    private long startLoggingTime;
    private boolean startRolling;
    private boolean compatibilityMode;
    /**
     * Number of numbered backups (.1 up to .10) kept beside the live file.
     */
    private static final int DEFAULT_MAX_BACKUP_FILES = 10;

    public RollingLogConfig(Context context) {
        // Preferences are read only here, so later changes written by other code are not seen by
        // this object.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        maxFileSize = prefs.getInt(KEY_MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE);
        maxBackupFiles = prefs.getInt(KEY_MAX_BACKUP_FILES, DEFAULT_MAX_BACKUP_FILES);
        startRolling = prefs.getBoolean(KEY_START_ROLLING, false);
        startLoggingTime = prefs.getLong(KEY_START_LOGGING_TIME, 0L);

        // The LogActionValues and LogTypeValues constants are stored and returned, but no code
        // shown here acts on them.
        logAction = prefs.getInt(KEY_LOG_ACTION, LogActionValues.VALUE_1);
        logType = prefs.getInt(KEY_LOG_TYPE, LogTypeValues.VALUE_0);
        // With the DEBUG default, RollingLogManager.isLevelEnabled accepts DEBUG and every level
        // above it.
        logLevel = prefs.getInt(KEY_LOG_LEVEL, Log.DEBUG);
        logDuration = prefs.getInt(KEY_LOG_DURATION, DEFAULT_LOG_DURATION);
        compatibilityMode = prefs.getBoolean(KEY_COMPATIBILITY_MODE, true);
    }

    public int getLogAction() {
        return logAction;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * The int is widened to long; the value is in minutes.
     */
    public long getLogDuration() {
        return logDuration;
    }

    public int getLogType() {
        return logType;
    }

    public int getMaxBackupFiles() {
        return maxBackupFiles;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public long getStartLoggingTime() {
        return startLoggingTime;
    }

    public boolean isStartRolling() {
        return startRolling;
    }

    public boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    /**
     * Each value is compared with the stored value or its default. A value equal to the default
     * with no key stored is not written, so the key stays absent and later reads still get the
     * default.
     */
    public void save() {
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (logAction != prefs.getInt(KEY_LOG_ACTION, LogActionValues.VALUE_1)) {
            editor.putInt(KEY_LOG_ACTION, logAction);
        }

        if (logType != prefs.getInt(KEY_LOG_TYPE, LogTypeValues.VALUE_0)) {
            editor.putInt(KEY_LOG_TYPE, logType);
        }

        if (logLevel != prefs.getInt(KEY_LOG_LEVEL, Log.DEBUG)) {
            editor.putInt(KEY_LOG_LEVEL, logLevel);
        }

        if (maxBackupFiles != prefs.getInt(KEY_MAX_BACKUP_FILES, DEFAULT_MAX_BACKUP_FILES)) {
            editor.putInt(KEY_MAX_BACKUP_FILES, maxBackupFiles);
        }

        if (maxFileSize != prefs.getInt(KEY_MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE)) {
            editor.putInt(KEY_MAX_FILE_SIZE, maxFileSize);
        }

        if (logDuration != prefs.getInt(KEY_LOG_DURATION, DEFAULT_LOG_DURATION)) {
            editor.putInt(KEY_LOG_DURATION, logDuration);
        }

        if (startLoggingTime != prefs.getLong(KEY_START_LOGGING_TIME, 0L)) {
            editor.putLong(KEY_START_LOGGING_TIME, startLoggingTime);
        }

        if (compatibilityMode != prefs.getBoolean(KEY_COMPATIBILITY_MODE, true)) {
            editor.putBoolean(KEY_COMPATIBILITY_MODE, compatibilityMode);
        }

        // Written every time, whether or not it changed.
        editor.putBoolean(KEY_START_ROLLING, startRolling);

        // commit writes on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public RollingLogConfig setLogAction(int logAction) {
        this.logAction = logAction;
        return this;
    }

    public RollingLogConfig setCompatibilityMode(boolean compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
        return this;
    }

    public RollingLogConfig setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public RollingLogConfig setLogDuration(int logDuration) {
        this.logDuration = logDuration;
        return this;
    }

    public RollingLogConfig setLogType(int logType) {
        this.logType = logType;
        return this;
    }

    public RollingLogConfig setMaxBackupFiles(int maxBackupFiles) {
        this.maxBackupFiles = maxBackupFiles;
        return this;
    }

    public RollingLogConfig setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
        return this;
    }

    public RollingLogConfig setStartLoggingTime(long startLoggingTime) {
        this.startLoggingTime = startLoggingTime;
        return this;
    }

    public RollingLogConfig setStartRolling(boolean startRolling) {
        this.startRolling = startRolling;
        return this;
    }

    /**
     * RollingLogManager creates its config through this.
     */
    public static class Factory {
        public static RollingLogConfig create(Context context) {
            return new RollingLogConfig(context);
        }
    }

    /**
     * Plain int constants. The nested annotation is source-retained and carries nothing at
     * runtime.
     */
    public interface LogActionValues {
        int VALUE_0 = 0;
        int VALUE_1 = 1;
        int VALUE_2 = 2;

        @Retention(RetentionPolicy.SOURCE)
        @interface LogActionDef {
        }
    }

    public interface LogTypeValues {
        int VALUE_0 = 0;
        int VALUE_1 = 1;
        int VALUE_2 = 2;

        @Retention(RetentionPolicy.SOURCE)
        @interface LogTypeDef {
        }
    }
}
