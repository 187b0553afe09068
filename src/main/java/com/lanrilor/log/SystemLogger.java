/*
 * Reads a filtered logcat dump and posts text to the logs endpoint through LogPostMessage on a
 * background task queue. sendSystemLog cancels its earlier task, then submits a new one that reads
 * the log and calls transmit. scheduleTransmit does the same for content the caller supplies,
 * keeping its own task handle. Both are static synchronized, so checking, cancelling and replacing
 * a shared handle cannot interleave between threads. transmit skips the post when no network is
 * connected and logs send failures instead of throwing them.
 */
package com.lanrilor.log;

import android.content.Context;

import com.lanrilor.util.LanriLorLog;
import sdk.core.context.model.SdkContext;
import com.lanrilor.util.IoUtils;
import com.lanrilor.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.queue.BackgroundTaskQueue;
import app.queue.TaskFuture;

/**
 * Collects the system logs and sends them to the logs endpoint.
 */
public class SystemLogger {

    /**
     * Handle of the latest task submitted by sendSystemLog, replaced on each call.
     */
    protected static TaskFuture<Boolean> sendTask;
    /**
     * Handle of the latest task submitted by scheduleTransmit, kept apart from sendTask so the two
     * do not cancel each other.
     */
    private static TaskFuture<Boolean> transmitTask;

    protected SystemLogger() {
    }

    public static final String NETWORK_UNAVAILABLE_MESSAGE = "Network is not available.  Transmit skipped.";

    // Filters used for capturing only frame work logs from Application to reduce the size of the log
    // *:W is  default log levels for all tags except filtered tags.
    private static final String[] systemLogFilters = new String[]{"LanriLor:V", "*:W"};

    /**
     * Reads the system logs from the Logcat.
     *
     * @return the filtered logcat output.
     */
    public static StringBuilder readSystemLog() {
        Process process = null;
        BufferedReader reader = null;
        StringBuilder log = new StringBuilder(50000);

        try {
            List<String> list = new ArrayList<String>();
            // "-d" makes logcat dump the current buffer and exit, so the read loop below ends; "-v
            // time" prefixes each line with a timestamp.
            list.add("logcat");
            list.add("-d");
            list.add("-v");
            list.add("time");

            List<String> filterList = new ArrayList<String>();
            if (systemLogFilters != null) {
                for (String filter : systemLogFilters) {
                    filterList.add(filter);
                }
            }
            if (filterList.size() > 0) {
                list.addAll(filterList);
            }

            // The resulting command is "logcat -d -v time LanriLor:V *:W": verbose for the
            // LanriLor tag, warnings and above for all other tags.
            process = Runtime.getRuntime().exec(list.toArray(new String[0]));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();

            while (line != null) {
                log.append(line);
                log.append("\r\n");
                line = reader.readLine();
            }
        } catch (Exception e) {
            LanriLorLog.error("getSystemLog failed: ", e);
        } finally {
            if (process != null) {
                // The process is destroyed even when reading failed, so no logcat child is left
                // running.
                process.destroy();
            }
            IoUtils.closeQuietly(reader);
        }
        // On an exception this holds only the lines read before it, possibly none.
        return log;
    }

    public static synchronized void scheduleTransmit(final Context context, final SdkContext sdkContext, final StringBuilder content){
        // Only the previous task of this method is cancelled; the new content then replaces it.
        if(transmitTask != null && !transmitTask.isCancelled())
            transmitTask.cancel(true);

        transmitTask = BackgroundTaskQueue.submit(() -> transmit(context, sdkContext, content));
    }

    public static void transmit(Context context, SdkContext sdkContext, StringBuilder content){
        if (!NetworkUtils.isNetworkConnected(context)) {
            LanriLorLog.warn(NETWORK_UNAVAILABLE_MESSAGE);
            return;
        }

        // The application's own package name is sent as the id, with the same two type bytes that
        // ApplicationLogger uses.
        LogPostMessage logPostMessage = new LogPostMessage(context, sdkContext, context.getPackageName(), (byte) 0x01, (byte) 0x01, content.toString());
        try {
            logPostMessage.send();
        } catch (Exception ex) {
            String message = "SystemLog.send exception: " + ex;
            LanriLorLog.error(message, ex);
        }
    }

    /**
     * Reads the system logs from the Logcat and then sends them to the logs endpoint.
     */
    public static synchronized void sendSystemLog(final Context context, final SdkContext sdkContext) {
        // A new call supersedes a pending one, so repeated requests send only the newest read.
        if (sendTask != null && !sendTask.isCancelled())
            sendTask.cancel(true);

        sendTask = BackgroundTaskQueue.submit(() -> {
            String message = "SystemLog.sendSystemLog: start; appVersion: " + sdkContext.getAppVersion();
            // The log is read on the queue's thread, not on the caller's.
            StringBuilder systemLog = readSystemLog();
            transmit(context, sdkContext, systemLog);
        });
    }
}
