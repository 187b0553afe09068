/*
 * Sends one log entry as a JSON POST, through HttpPostMessage, to a per-device logging path with
 * an HMAC header attached. When an SdkContext is given, it supplies the HMAC credentials and
 * server address. Otherwise both come from SDKDataModel obtained through Koin, and a stored HMAC
 * token flagged by ByteArrayUtils.isNullOrAllZero switches the header to the fixed APP_ID and
 * PACKAGE_ID values. send builds the header from the body and content type, then calls the parent
 * send, logging any exception instead of throwing it. A positive timeout overrides both the
 * connection and socket timeouts.
 */
package com.lanrilor.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ByteArrayUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.context.model.SdkContext;

public class LogPostMessage extends HttpPostMessage
{


    /**
     * Fallback identifiers for the HMAC header, used only when there is no SdkContext and the
     * stored token is flagged as unusable.
     */
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String PACKAGE_ID = "YOUR_PACKAGE_ID";

    private Context context;
    private byte logType, logLevel;
    private String logData;
    private String bundleId = "";
    private String deviceUid = "";
    private SdkContext sdkContext;
    /**
     * Zero or negative means the parent's timeouts apply.
     */
    private int timeout = 0;

    public LogPostMessage(Context context, SdkContext sdkContext, String bundleId, byte logType, byte logLevel, String logData)
    {
        // A null SdkContext gives the parent an empty user agent; each method here that reads
        // sdkContext checks it for null first.
        super(sdkContext != null ? sdkContext.getUserAgent() : "");
        this.context = context;
        this.bundleId = bundleId;
        this.sdkContext = sdkContext;
        this.logType = logType;
        this.logLevel = logLevel;
        this.logData = logData;

    }

    public LogPostMessage(Context context, SdkContext sdkContext, String bundleId, byte logType, byte logLevel, String logData, int timeout)
    {
        this(context, sdkContext, bundleId, logType, logLevel, logData);
        this.timeout = timeout;
    }

    private HMACHeader createHmacHeader()
    {
        HMACHeader tokenHeader;
        if (sdkContext != null)
        {
            // With an SdkContext, its HMAC key and package are paired with this device's uid.
            tokenHeader = new HMACHeader(sdkContext.getHmacKey(), sdkContext.getHmacPackage(),
                    LanriLorDevice.getAwDeviceUid(context));
        } else
        {
            byte[] sessionKey = org.koin.java.KoinJavaComponent.get(SDKDataModel.class).getHmacToken();
            if (ByteArrayUtils.isNullOrAllZero(sessionKey))
            {
                tokenHeader = new HMACHeader(APP_ID, PACKAGE_ID,
                        LanriLorDevice.getAwDeviceUid(context));
            } else
            {
                // A usable stored token is paired with this app's own package name rather than
                // bundleId.
                tokenHeader = new HMACHeader(sessionKey, context.getPackageName(),
                        LanriLorDevice.getAwDeviceUid(context));
            }
        }
        return tokenHeader;
    }

    public String getAppVersion()
    {
        String appVersion = null;
        try
        {
            // Looks up the version of bundleId, which may be another package; an unknown package
            // or a null versionName yields Unknown.
            appVersion = context.getPackageManager().getPackageInfo(this.bundleId, PackageManager.GET_META_DATA).versionName;
        } catch (Exception e)
        {
            Log.e("LanriLor", "----- getAppVersion: exception: " + e);
        }
        if (appVersion == null)
        {
            appVersion = "Unknown";
        }
        return appVersion;
    }

    @Override
    protected int getConnectionTimeout()
    {
        return timeout > 0 ?  timeout : super.getConnectionTimeout();
    }

    @Override
    public String getContentType()
    {
        return "application/json";
    }

    @Override
    public byte[] getPostData()
    {
        // This default message applies only to the OutOfMemoryError branch, since a JSON failure
        // replaces it; either failure returns an empty array, and send then goes on with an empty
        // body.
        String errorMessage = "Fatal exception: Out of memory! Unable to load message payload";
        byte messagePayload[] = new byte[0];
        try
        {
            JSONObject logObject = new JSONObject();
            logObject.put("BundleId", bundleId);
            logObject.put("AppVersion", getAppVersion());
            // Type and level are written as JSON numbers; callers in this package pass 1 and 1 for
            // application and system logs, and 3 and 1 for device diagnostics.
            logObject.put("LogType",logType);
            logObject.put("LogLevel",logLevel);
            logObject.put("LogData", logData);
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            messagePayload = logObject.toString().getBytes();
            return messagePayload;
        }
        catch (JSONException e) {
            errorMessage= "Failed to build the custom event payload.";
            LanriLorLog.error(errorMessage,e);
        }
        catch( OutOfMemoryError oome )
        {
            LanriLorLog.error(errorMessage,oome);
        }
        return messagePayload;
    }


    @Override
    public String getRequestMethod()
    {
        return "POST";
    }




    @Override
    public ServerAddress getServerAddress()
    {
        ServerAddress serverAddress;
        if (sdkContext != null)
        {
            serverAddress = sdkContext.getServerAddress();
        } else
        {
            serverAddress = ServerAddress.create(
                    org.koin.java.KoinJavaComponent.get(SDKDataModel.class).getServerUrl(),
                    false);
        }

        // Also stores the uid in the deviceUid field; for example, uid abc gives the path
        // /deviceservices/awmdmsdk/v2/platform/5/uid/abc/logging.
        deviceUid = LanriLorDevice.getAwDeviceUid(context);
        serverAddress.setPath(String.format("/deviceservices/awmdmsdk/v2/platform/5/uid/%s/logging", deviceUid));
        return serverAddress;
    }

    @Override
    protected int getSoTimeout()
    {
        return timeout > 0 ? timeout : super.getSoTimeout();
    }

    @Override
    public void onResponse(byte[] responseBytes)
    {
        getResponseStatusCode();
    }

    @Override
    public void send()
    {
        try {
            // getPostData builds the JSON again on each call; here its result and the content type
            // are put into the header before the parent's send runs.
            HMACHeader tokenHeader = createHmacHeader();

            tokenHeader.setBodyWithType(getPostData(), getContentType());
            setHMACHeader(tokenHeader);
            super.send();
        }catch(Exception e)
        {
            // Only Exception is caught, so callers wrapping send in their own catch blocks never
            // receive these failures; an Error still propagates.
            LanriLorLog.error("There was an error sending the Get message to the endpoint.",e);
        }
    }
}
