package com.lanrilor.log.eventreporting;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;

class SendTask implements Runnable {
    private static final String TAG = "SendTask";
    private LogConfig config;
    private LogSendMessageData dataSource;
    private BufferedReader reader;

    public SendTask(LogConfig config, LogSendMessageData dataSource) {
        this.config = config;
        this.dataSource = dataSource;
    }

    private boolean shouldDelete(File file) {
        return file.length() > config.getMaxFileSizeInB() ||
                config.getMaxPersistPeriodInMs() < System.currentTimeMillis() - config.getFileCreationDate();
    }

    private boolean postLogs(String data) {
        String traceMessage = "sendLogs() called with: " + data;

        try {
            JSONArray jsonLogs = new JSONArray(data);
            HttpPostMessage message = createMessage(jsonLogs);
            message.send();
            String statusMessage = "file send message status code = " + message.getResponseStatusCode();
            //receiving 201 status code from server means sending success
            //any other code we should treat as failure
            return message.getResponseStatusCode() == 201;
        } catch (JSONException | MalformedURLException e) {
            LanriLorLog.error(TAG, "error while sending the log file", e);
        }

        return false;
    }

    @VisibleForTesting
    HttpPostMessage createMessage(JSONArray jsonLogs) {
        return new EventSendMessage(dataSource.getServerUrl(), dataSource.getHmacHeader(), jsonLogs);
    }

    @Override
    public void run() {
        File logFile = config.getStorage();
        if (logFile != null && logFile.exists() && logFile.length() != 0) {
            StringBuilder data = new StringBuilder();
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
                String line = null;
                //formatting the events to json array format so that it can be sent to the server.
                data.append("[ ");
                while ((line = reader.readLine()) != null) {
                    data.append(line);

                    //separate the json objects with ','
                    data.append(",");
                }

                //delete the last ',' if it exists
                data.deleteCharAt(data.length() - 1);

                data.append("]");

                if (postLogs(data.toString()) || shouldDelete(logFile)) {
                    //delete the log file only when the log file has been successfully sent to the server
                    //or when the file exceeds its size or age limit
                    if (!logFile.delete()) {
                        LanriLorLog.warn(TAG, "log file deletion failed");
                    }
                }
            } catch (IOException e) {
                LanriLorLog.error(TAG, "error while sending the log file", e);
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
    }
}
