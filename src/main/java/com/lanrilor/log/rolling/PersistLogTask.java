/*
 * Drains the shared queue of LogEntry objects into the live log file on the worker thread,
 * appending to it, and rotates the file once it reaches the configured size. Rotation moves
 * numbered backups .1 to .N up by one, dropping the oldest, and then renames the live file to .1.
 * The next write then creates a fresh live file.
 */
package com.lanrilor.log.rolling;

import android.content.Context;
import android.util.Log;

import com.lanrilor.util.IoUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Queue;

public class PersistLogTask extends RollingLogTask {
    private static final String TAG = "PersistLogTask";

    /**
     * Shared with RollingLogManager, which adds entries from other threads while this task removes
     * them with poll.
     */
    private final Queue<LogEntry> queue;

    protected RollingLogConfig config = null;

    public PersistLogTask(Queue<LogEntry> queue, Context context, RollingLogConfig config) {
        super(context);
        this.queue = queue;
        this.config = config;
    }

    private void rolloverIfNeeded() {
        try {
            File file = new File(getLogFilePath());

            // The size is checked after writing, so the live file can pass the limit by one batch
            // before it is rotated.
            if (file.length() >= config.getMaxFileSize()) {
                Log.d(TAG, "Rollover started while persisting rolling log ");
                rollOver();
            }
        } catch (Exception e) {
            // A failure is only logged, and the live file keeps growing until a later run rotates
            // it.
            Log.e(TAG, "Exception while Rolling rollOver log " + e);
        }
    }

    private void ensureDirectory(File dir) {
        if (!dir.exists()) {
            // mkdir creates only the last path element, so the app files directory must already
            // exist.
            dir.mkdir();
        }
    }

    private void persistLogs() {
        Log.d(TAG, "Persist rolling log started ");
        // An empty queue returns before the directory, the file or the rollover check is touched.
        if (queue.isEmpty()) {
            Log.d(TAG, "Skip persist rolling log. Queue is empty!");
            return;
        }

        ensureDirectory(getLogDirectory());

        LogEntry entry;
        FileWriter writer = null;
        BufferedWriter bufferedWriter = null;

        try {
            File file = new File(getLogFilePath());

            if (!file.exists()) {
                file.createNewFile();
            }
            Log.d(TAG, "Persist rolling log in file " + file.getName());

            // true opens the file in append mode, so earlier entries stay.
            writer = new FileWriter(file, true);

            bufferedWriter = new BufferedWriter(writer);

            // Drains until poll returns null, so entries added while the loop runs are written in
            // this same run.
            while ((entry = queue.poll()) != null) {
                bufferedWriter.write(entry.getMessage());
            }

            Log.d(TAG, "Persist rolling log successful, file: " + file.getName() + " size: " + file.length());
        } catch (Exception e) {
            Log.e(TAG, "Exception while persisting rolling log " + e);
        } finally {
            // The buffered writer is closed first so its buffer is flushed into the FileWriter.
            IoUtils.closeQuietly(bufferedWriter);
            IoUtils.closeQuietly(writer);
        }
        // Runs even when writing failed.
        rolloverIfNeeded();
    }

    /**
     * Returns false as soon as deleting the oldest backup or any rename fails, and stops shifting
     * at that point. With maxBackupFiles at 0 or below, nothing is shifted and it returns true.
     */
    private boolean shiftBackups() {
        boolean success = true;
        int maxLogFiles = config.getMaxBackupFiles();

        if (maxLogFiles > 0) {
            // With 3 backups: delete .3, rename .2 to .3, then .1 to .2; rollOver then moves the
            // live file to .1.
            File file = new File(getLogFilePath() + "." + maxLogFiles);

            if (file.exists()) {
                success = file.delete();
            }

            int i = maxLogFiles - 1;
            // Runs in descending order so each rename target has just been vacated.
            while (i >= 1 && success) {
                file = new File(getLogFilePath() + "." + i);

                if (file.exists()) {
                    File target = new File(getLogFilePath() + "." + (i + 1));
                    Log.d(TAG, "Renaming rolling logfile " + file.getName() + " to " + target.getName());
                    success = file.renameTo(target);
                }

                i--;
            }
        }

        return success;
    }

    protected void rollOver() {
        // The live file is renamed only when every shift succeeded; otherwise it stays where it
        // is.
        if (shiftBackups()) {
            File newFile = new File(getLogFilePath() + ".1");
            File oldFile = new File(getLogFilePath());
            boolean status = oldFile.renameTo(newFile);
            Log.d(TAG, "Renaming rolling log file " + oldFile.getName() + " to " + newFile.getName() + " success ? " + status);
        }
    }

    @Override
    public void run() {
        persistLogs();
    }
}
