package com.lanrilor.log.rolling;

import android.content.Context;
import android.util.Log;

import sdk.core.context.model.SdkContext;

import app.codec.StringDecoder3;

import com.lanrilor.log.LogPostMessage;
import com.lanrilor.util.IoUtils;
import com.lanrilor.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RollingLogSender extends RollingLogTask {

    private static final String TAG = "SendRollingLogTask";

    // Endpoint of logging destination
    private SdkContext endpoint;

    private Context appContext;

    // Rolling log sender constructor.
    // @param context system context
    // @param endpoint endpoint object for sending logs

    public RollingLogSender(Context context, SdkContext endpoint) {
        super(context);
        this.endpoint    = endpoint;
        this.appContext = context;
    }

    //Sends collected logs
    public boolean sendPayload(StringBuilder sbFileContents) {
        boolean isSuccess = false;

        if (!NetworkUtils.isNetworkConnected(appContext)) {
            return isSuccess;
        }

        LogPostMessage logMessage = new LogPostMessage(appContext, endpoint, appContext.getPackageName(), (byte) 1, (byte) 1, sbFileContents.toString());

        try {
            Log.d(TAG, "Attaching Rolling logs to logging endpoint endpoint");

            logMessage.send();

            if (logMessage.getResponseStatusCode() == 200) {
                isSuccess = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception while Attaching Rolling logs to endpoint" + e);
        }

        return isSuccess;
    }

    //Sends collected logs
    void sendRollingLogs() {
        FileInputStream inStream;
        InputStreamReader inStreamReader;
        BufferedReader reader = null;

        inStream = null;
        inStreamReader = null;

        try {
            Log.d(TAG, "Sending Rolling log to server started ");

            File files = getLogDirectory();
            Method method = File.class.getMethod(StringDecoder3.decodeSegment("t}Mqykhxrtz", ':', '\u0003'));
            Object result;
            try {
                result = method.invoke(files);
            } catch (InvocationTargetException e) {
                throw sneakyThrow(e.getCause());
            }
            if ((Boolean) result) {
                File[] logFiles = files.listFiles();
                Log.d(TAG, " Number of Rolling log files need to be send to server " + logFiles.length);

                if (logFiles != null && logFiles.length >= 0) {
                    for (File file : logFiles) {
                        // Skip empty files. No use of sending empty file to server
                        if (file.length() == 0) {
                            continue;
                        }
                        Log.d(TAG, "Sending Rolling logs to server " + file.getName() + ", bytes = " + file.length());

                        StringBuilder sbFileContents = new StringBuilder(RollingLogConfig.DEFAULT_MAX_FILE_SIZE);

                        inStream = new FileInputStream(file);
                        inStreamReader = new InputStreamReader(inStream);
                        reader = new BufferedReader(inStreamReader);
                        String line;

                        // Concatenate the whole log
                        while ((line = reader.readLine()) != null) {
                            sbFileContents.append(line);
                            sbFileContents.append("\r\n");
                        }

                        if (sendPayload(sbFileContents)) {
                            // If successful, delete
                            if (file.exists()) {
                                Log.d(TAG, " Rolling logs to server has been sent " + file.getName());
                                file.delete();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "dispatchCollectedLogs() exception " + e);
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(inStreamReader);
            IoUtils.closeQuietly(inStream);
        }
    }

    @Override
    public void run() {
        sendRollingLogs();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
