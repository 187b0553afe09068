/*
 * Keeps the event log in one file inside a directory under the app's files directory, creating
 * both on demand, and records the file's creation time in default shared preferences. SendTask
 * uses the size limit, persist period and creation time to decide when the file may be discarded.
 */
package com.lanrilor.log.eventreporting;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.TimeUtils;

import java.io.File;
import java.io.IOException;

public class FileLogConfig implements LogConfig {
    private static final String TAG = "FileLogConfig";
    private Context context;
    private static final String DIR_NAME = "niap";
    private static final String FILE_NAME = "niap_logfile";
    private static final String FILE_CREATE_KEY = "";

    public FileLogConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    private File getDir() {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private File getLogFile(File dir) {
        File logFile = new File(dir, FILE_NAME);
        // The time is recorded only when the file is newly created, so it marks when the current
        // file began.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putLong(FILE_CREATE_KEY, System.currentTimeMillis()).commit();
            } catch (IOException e) {
                LanriLorLog.error(TAG, "not able to create the log file");
                // A creation failure is rethrown unchecked, so getStorage throws instead of
                // returning an unusable file.
                throw new RuntimeException("not able to create the log file");
            }
        }
        return logFile;
    }

    @Override
    public int getMaxFileSizeInB() {
        // 10 * 1024 * 1024 = 10485760 bytes.
        int limit = 10 * 1024 * 1024;
        return limit;
    }

    @Override
    public long getFileCreationDate() {
        // If no time has been recorded, the current time is returned, which makes the file's age
        // read as zero.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(FILE_CREATE_KEY, System.currentTimeMillis());
    }


    @Override
    public long getMaxPersistPeriodInMs() {
        return TimeUtils.daysToMillis(60L);
    }

    @Override
    public File getStorage() {
        return getLogFile(getDir());
    }
}
