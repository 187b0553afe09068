package com.lanrilor.log;

import android.content.Context;

import com.lanrilor.core.MdmNetworkManager;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.IoUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sdk.core.context.model.SdkContext;

/**
 * Collects diagnostics and logcat output and sends them in the background
 * to the logs endpoint.
 */
public abstract class LogReporter
{

    public static final float SAMPLE_RATE = 0.10F;

    /**
     * These fields are static, so every instance, and the background thread of each, shares the
     * last values set by any constructor or start call.
     */
    private static HashMap<String, String> extras = new HashMap<String, String>();
    protected static String appId = "";

    private static boolean wifiOnly = false;
    private static SdkContext sdkContext = null;
    private static Context context = null;


    /**
     * @param context The context used to send the logs
     * @param sdkContext The SDK context, may be null
     * @param appId The application id reported in the logs
     */
    public LogReporter(Context context, SdkContext sdkContext, String appId)
    {
        this.appId = appId;
        this.context = context;
        this.sdkContext = sdkContext;
        this.wifiOnly = false;
    }

    private void sendLog(StringBuilder logs){
        if(wifiOnly && !MdmNetworkManager.isWifiConnected(context)){
            LanriLorLog.error("DeviceLog can not be sent as device is not connected to Wifi");
        }else {
            // Log type 3, level 1. System and application logs use type 1.
            LogPostMessage logPostMessage = new LogPostMessage(context, sdkContext, appId, (byte) 0x03, (byte) 0x01, logs.toString());
            try {
                logPostMessage.send();
            } catch (Exception ex) {
                // The exception is formatted into a message and logged.
                String message = "DeviceLog.send exception: " + ex;
                LanriLorLog.error(message, ex);
            }
        }
    }

    /**
     * Returns the extra log data stored for the current application id
     *
     * @return the extra log data, or null if none is stored
     */
    public String getExtra()
    {
        return extras.get(appId);
    }

    /**
     * Reads the device logcat output.
     *
     * @return at most the last 1 MB of the device log
     */
    public StringBuilder readDeviceLog()
    {
        Process process = null;
        BufferedReader reader = null;

        // Preallocates 1 MB of characters, because that is the most that is returned.
        StringBuilder entireLog = new StringBuilder(1024 * 1024);

        try
        {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("time");

            // "-d" dumps the current buffer and exits, so the read loop ends when the dump is
            // complete.
            process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();

            while (line != null)
            {
                entireLog.append(line);
                entireLog.append("\r\n");

                line = reader.readLine();
            }
        } catch (Exception e)
        {
            LanriLorLog.error("getDeviceLog failed: ", e);
        } finally
        {
            // The process is destroyed and the reader closed even after a failure, so a partial
            // log is still returned.
            if (process != null)
            {
                process.destroy();
            }
            IoUtils.closeQuietly(reader);
        }

        // Return only the last 1MB data
        int startOffset = Math.max(entireLog.length() - 1024 * 1024, 0);
        if (startOffset > 0)
        {
            entireLog.delete(0, startOffset);
        }
        return entireLog;
    }

    protected abstract StringBuilder collectDeviceInfo();

    protected abstract StringBuilder collectAppInfo();

    protected abstract StringBuilder collectSdkInfo();

    /**
     * Starts a background thread that collects the diagnostics and sends them once.
     */
    public void start(boolean sendToWifiOnly)
    {
        // Written before the thread starts, so the most recent start call decides the Wi-Fi rule
        // for any pending send.
        wifiOnly = sendToWifiOnly;
        Thread transmit = new Thread()
        {
            @Override
            public void run()
            {
                StringBuilder logs = new StringBuilder("*****************************************************************\r\n");
                logs.append("*\r\n");
                logs.append("* Contoso App Diagnostics \r\n");
                logs.append("* Version : 0.1\r\n");
                logs.append("* Application Id : " + appId + "\r\n");
                logs.append("* Timestamp : " + new Date() + "\r\n");
                logs.append("*\r\n");
                logs.append("*****************************************************************\r\n");

                StringBuilder deviceLog = readDeviceLog();
                StringBuilder appInfo = collectAppInfo();
                StringBuilder sdkInfo = collectSdkInfo();
                StringBuilder deviceInfo = collectDeviceInfo();

                logs.append("\r\n");
                logs.append(appInfo);
                logs.append("\r\n");
                logs.append(deviceInfo);
                logs.append("\r\n");
                logs.append(sdkInfo);
                logs.append("\r\n");

                // When extra data is present it becomes section 4, and logcat moves to section 5.
                String extra = getExtra();
                if (extra != null)
                {
                    logs.append(" 4. Log data from Application\r\n");
                    logs.append("=============================\r\n");
                    logs.append(extra);
                    logs.append("\r\n\r\n");

                    logs
                            .append(" 5. Logcat logs from device\r\n")
                            .append("===========================\r\n")
                            .append(deviceLog);

                } else
                {
                    logs
                            .append(" 4. Logcat logs from device\r\n")
                            .append("===========================\r\n")
                            .append(deviceLog);
                }

               sendLog(logs);
            }
        };

        // Runs at minimum priority so that collecting logs does not compete with the app's own
        // threads.
        transmit.setPriority(Thread.MIN_PRIORITY);
        transmit.start();
    }

    /**
     * Stores extra log data for the given application id, replacing any previous value.
     * An empty value only removes the previous one.
     *
     * @param sendto application id
     * @param emsg extra log data
     */
    public void setExtra(String sendto, String emsg)
    {
        // emsg must not be null, or length() throws after the old value has already been removed.
        if (extras.get(sendto) != null)
        {
            extras.remove(sendto);
        }
        if (emsg.length() != 0)
        {
            extras.put(sendto, emsg);
        }
    }
}
