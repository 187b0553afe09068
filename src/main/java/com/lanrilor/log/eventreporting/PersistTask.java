/*
 * Drains the shared event queue into the log file on a background thread and writes each event's
 * JSON on its own line, so SendTask can later join the lines into a JSON array.
 */
package com.lanrilor.log.eventreporting;

import android.text.TextUtils;

import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.IoUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;

class PersistTask implements Runnable {
    private static final String TAG = "PersistTask";
    private final LogConfig config;
    private final Queue<LogEvent> queue;
    private BufferedWriter writer;

    public PersistTask(LogConfig config, Queue<LogEvent> queue) {
        this.config = config;
        this.queue = queue;
    }

    @Override
    public void run() {
        File logFile = config.getStorage();
        // If the storage is missing or is not a regular file, nothing is polled, and the queued
        // events wait in the queue for a later run.
        if (logFile != null && logFile.exists() && logFile.isFile()) {
            try {
                //note that we want to append to the file, so the second argument is true
                writer = new BufferedWriter(new FileWriter(logFile, true));
                LogEvent event;
                String data;
                // poll removes each event before it is written, so an event leaves the queue even
                // if the write then fails.
                while ((event = queue.poll()) != null) {
                    //toString will convert the event to a JSON string
                    data = event.toString();
                    if (TextUtils.isEmpty(data)) {
                        //stop persisting when an event cannot be converted
                        break;
                    }
                    writer.append(data);
                    writer.newLine();
                }

            } catch (IOException e) {
                LanriLorLog.error(TAG, "unable to write to file", e);
            } finally {
                IoUtils.closeQuietly(writer);
            }
        } else {
            LanriLorLog.warn(TAG, "unable to store data due to storage not available");
        }
    }
}
