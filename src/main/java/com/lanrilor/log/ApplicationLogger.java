package com.lanrilor.log;

import android.content.Context;

import com.lanrilor.core.MdmNetworkManager;
import com.lanrilor.util.LanriLorLog;

import java.io.BufferedReader;

import sdk.core.context.model.SdkContext;

/**
 * Collects the application logs and sends them to the logs endpoint.
 */
public final class ApplicationLogger
{
    private ApplicationLogger(){
        /*Use collectApplicationLog  method to collect application logs*/
    }


    /**
     * Reads the application logs from the given reader and then sends them to the logs endpoint.
     * The reader is closed once it has been read.
     */
    public static void collectApplicationLog(Context context, SdkContext sdkContext, String applicationID, BufferedReader reader, boolean wifiOnly) {
        StringBuilder appLog = new StringBuilder(1024 * 1024);
        StringBuilder header = new StringBuilder(" ##### Starting Application Logs for package : " + applicationID + " #####\r\n");

        try {
            String line = reader.readLine();
            while (line != null) {
                appLog.append(line);
                appLog.append("\r\n");
                line = reader.readLine();
            }
            // The reader is closed in every case. If readLine throws, the lines read so far are
            // still sent.
        } catch (Exception e) {
            LanriLorLog.error("readApplicationLogs failed : ", e);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                LanriLorLog.error("readApplicationLogs close failed : ", e);
            }
        }
        header.append(appLog);
        // The values are passed on to the send, so a later call does not change what an earlier
        // thread sends.
        sendAsync(header, context, sdkContext, applicationID, wifiOnly);
    }


    /**
     * Sends application log asynchronously to the server.
     */
    public static void sendAsync(final StringBuilder builder, final Context context, final SdkContext sdkContext,
                                 final String packageName, final boolean wifiOnly){
        Thread transmit = new Thread()
        {
            @Override
            public void run()
            {
                // This dereferences sdkContext, so a null context ends the thread before transmit
                // runs.
                String message = "ApplicationLog.sendApplicationLog: start; appVersion: " + sdkContext.getAppVersion();
                transmit(builder, context, sdkContext, packageName, wifiOnly);
            }
        };

        transmit.setPriority(Thread.MIN_PRIORITY);
        transmit.start();
    }

    private static void transmit(StringBuilder builder, Context context, SdkContext sdkContext, String packageName, boolean wifiOnly)
    {
        if(wifiOnly && !MdmNetworkManager.isWifiConnected(context)){
            LanriLorLog.error("ApplicationLog can not be sent as device is not connected to Wifi");
        }else {
                LogPostMessage logPostMessage = new LogPostMessage(context, sdkContext, packageName, (byte) 0x01, (byte) 0x01, builder.toString());

                try {
                    logPostMessage.send();
                } catch (Exception ex) {
                    String message = "ApplicationLog.send exception: " + ex;
                    LanriLorLog.error(message);
                }
        }
    }
}
