/*
 * Makes sure an HMAC token is stored in the SDK data model. execute() only queries the service
 * when the stored token is null or all zero bytes. Before querying, it fills any dependency not
 * passed to the constructor from the SDK singletons, then stores the response bytes as the token.
 * A stored or newly fetched token gives code 61. An empty response gives code -1, and a caught SDK
 * exception gives code 62 with a binding error message.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.ServiceClient;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ByteArrayUtils;

import org.koin.java.KoinJavaComponent;

/**
 * This Tasks used to initiate an SSO session with the server. As part of SSO session it will register the device
 * with the server.
 */
public class SsoRegistrationTask extends BaseTask
{
    private final String TAG = this.getClass().getSimpleName();
    private SDKManager sdkManager = null;
    private ServiceClient appInfo = null;
    private SharedPreferences preferences = null;
    /**
     * Resolved from Koin when the task is constructed, under either constructor, so the data model
     * must be registered before the task is created.
     */
    private SDKDataModel dataModel = KoinJavaComponent.get(SDKDataModel.class);
    private String deviceUid = null;

    public SsoRegistrationTask(Context context)
    {
        super(context);
    }

    /**
     * Lets callers inject the manager, client, device UID and preferences; any left null is looked
     * up in execute() when needed.
     */
    public SsoRegistrationTask(Context context, SDKManager manager, ServiceClient client, String deviceUid, SharedPreferences preferences)
    {
        super(context);
        this.sdkManager = manager;
        this.appInfo = client;
        this.deviceUid = deviceUid;
        this.preferences = preferences;
    }

    @Override
    public String getName()
    {
        return "com.lanrilor.core.login.ACTION_SSO_REGISTRATION";
    }

    @Override
    public TaskResult execute()
    {
    	try
    	{
    		LanriLorLog.info(TAG, "SSO Session Registration started.");
            if (preferences == null) {
                preferences = SDKContextHolder.getInstance().getConsolePreferences();
            }
    		if(ByteArrayUtils.isNullOrAllZero(dataModel.getHmacToken()))
    		{
                if(sdkManager == null) {
                    sdkManager = SDKManager.init(context);
                }
                if(appInfo == null) {
                    appInfo = sdkManager.getSecureAppInfo();
                }
                if(deviceUid == null) {
                    deviceUid = LanriLorDevice.getAwDeviceUid(context);
                }
    			String response = appInfo.queryService(deviceUid, true);
    			// An empty or null response fails with code -1 and leaves the stored token
    			// unchanged, so the next run queries again.
    			if(TextUtils.isEmpty(response))
    			{
    				result.setSuccess(false);
    				result.setData(context.getString(R.string.awsdk_hmac_empty));
    				result.setCode(-1);
    				return result;
    			}
    			LanriLorLog.info(TAG, "HMAC fetched successfully.");
    			// The response is stored as its default-charset bytes; once it is non-zero, later
    			// runs skip the query.
    			dataModel.setHmacToken(response.getBytes());
    		}
    		else
    		{
    			LanriLorLog.info(TAG, "HMAC is already present");
    		}
    		// Reached both after a successful fetch and when a token was already present.
    		result.setSuccess(true);
    		result.setCode(61);
    	}
    	catch(LanriLorSDKException e)
    	{
    		LanriLorLog.error(TAG, "Exception occurred while registering SSO Session", e);
    		result.setSuccess(false);
    		result.setCode(62);
    		result.setData(context.getString(R.string.awsdk_binding_error_message));
    	}
        // Logged after success or a caught SDK exception, but not after the early return for an
        // empty response.
        LanriLorLog.info(TAG, "SSO Session Registration completed.");
    	return result;
    }
}
