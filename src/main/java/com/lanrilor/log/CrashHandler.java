/*
 * Serves as an uncaught-exception handler. It writes the stack trace, prefixed with device
 * manufacturer and model, to a randomly named .stacktrace file in the directory from
 * CrashLogSender. It then logs the trace and hands the exception on to the previous handler. The
 * first trace line is split on colons to fill the labelled cause, message, root cause and root
 * cause message fields.
 */
package com.lanrilor.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.lanrilor.util.LanriLorLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Called at the end of every uncaughtException, even when writing the file fails.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
        this.context = context;
    }

    @Override
    @SuppressLint("NewApi")
	public void uncaughtException(Thread t, Throwable e) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        try {
            // Names are AW- plus a random number from 0 to 99998, so a repeated number reuses a
            // name and FileWriter replaces that file.
            String fileName = "AW-" + Integer.toString(new Random().nextInt(99999));
            String filesDirPath = CrashLogSender.getFilesDirPath(context);
            LanriLorLog.error("Writing unhandled exception to: " + filesDirPath + "/" + fileName +".stacktrace");
            BufferedWriter bos = new BufferedWriter(
                    new FileWriter(filesDirPath + "/" +
                            fileName +".stacktrace"));

            // Only the first trace line is split; for example, java.lang.IllegalStateException:
            // bad state gives two pieces, so cause and message are filled and both root cause
            // fields print {null}.
            String[] errorLines = result.toString().split("\n")[0].split(":");
            int length = errorLines.length;
            final String cause = "Cause : " + (length > 0 ? errorLines[0] : "{null}");
            final String message = "\nMessage : " + (length > 1 ? errorLines[1] : "{null}") + "\n";
            final String rootCause = "Root Cause : " + (length >= 3 ? errorLines[2] : "{null}") + "\n";
            final String rootCauseMessage = "Message : " + (length >= 4 ? errorLines[3] : "{null}");
            final String deviceDetails = "Device Manufacturer : " + Build.MANUFACTURER + "\n" +
                    "Device Model : " + Build.MODEL + "\n";
            // A fifth colon-separated piece is appended after the root cause message; anything
            // beyond that appears only in the full trace.
            bos.write(deviceDetails + cause + message + rootCause + rootCauseMessage +
                    (length >= 5 ? " :" + errorLines[4] : "") +
                    "\nStackTrace : " + "\n" + result.toString());

            bos.flush();
            bos.close();
            File file = new File(filesDirPath + "/" +
                    fileName +".stacktrace");
            if(file.exists()){
                // The false ownerOnly flag makes the file readable by all users, not only its
                // owner.
                file.setReadable(true, false);
            }
        } catch (Exception ignore) {
            // A failure while writing is logged and does not stop the delegation below.
            LanriLorLog.error("Exception while catching generic DefaultExceptionHandler", ignore.getMessage());
        }

        LanriLorLog.error(result.toString());
        defaultHandler.uncaughtException(t, e);
    }
}
