/*
 * Base for the persist and send tasks; both resolve the same "Logs" directory under the app files
 * directory and the live RollingLogs.txt file inside it.
 */
package com.lanrilor.log.rolling;

import android.content.Context;

import java.io.File;

abstract public class RollingLogTask implements Runnable {
    public static final String FILE_NAME = "RollingLogs.txt";
    public static final String LOG_DIR_NAME = "Logs";

    /**
     * Static, so each constructor call replaces the context for every task.
     */
    protected static Context context;

    public RollingLogTask(Context context) {
        this.context = context;
    }

    public File getLogDirectory() {
        return new File(context.getFilesDir(), LOG_DIR_NAME);
    }

    public String getLogFilePath() {
        return getLogDirectory() + File.separator + FILE_NAME;
    }
}
