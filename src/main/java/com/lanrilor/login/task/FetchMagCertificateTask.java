/*
 * Fetches a client certificate from a gateway as a BaseTask and reports the outcome through the
 * inherited result. The constructors read host, group id and any stored certificate data from the
 * preferences and take the HMAC token from SDKDataModel. execute checks in order: tunnelling
 * policy on with mode 1, no stored certificate unless forceFetch is set, a usable HMAC key, and a
 * live network. Only then does it configure GatewaySettings from the host, send the request with
 * an HMAC header and return the decrypted certificate.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.R;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.gateway.GatewayException;
import com.lanrilor.gateway.cert.ClientCertRequestMessage;
import com.lanrilor.gateway.cert.GatewaySettings;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ByteArrayUtils;
import com.lanrilor.util.NetworkUtils;

import org.koin.java.KoinJavaComponent;

import java.net.MalformedURLException;

public class FetchMagCertificateTask extends BaseTask
{
    private final int taskType = 1;
    private String groupId;
    private String host;
    /**
     * Starts as the stored preference value and is replaced by the fetched certificate; a
     * non-empty value skips fetching unless forceFetch is true.
     */
    private String magCertData;
    private byte[] hmacKey;
    private Context appContext;
    private TypedSettings appPolicies;
    private ClientCertRequestMessage certRequest;
    private SDKDataModel dataModel;
    /**
     * Stays false when the four-argument constructor is used; only the five-argument constructor
     * sets it.
     */
    private boolean forceFetch;

    public FetchMagCertificateTask(Context appContext, SharedPreferences consolePreferences, TypedSettings appPolicies,
                                   ClientCertRequestMessage certRequest)
    {
        super(appContext);
        dataModel = KoinJavaComponent.get(SDKDataModel.class);
        this.appContext=appContext;
        this.appPolicies = appPolicies;
        this.certRequest = certRequest;
        host = consolePreferences.getString("host","");
        groupId = consolePreferences.getString("groupId","");
        magCertData = consolePreferences.getString("mag_cert_data","");
        hmacKey = dataModel.getHmacToken();
    }

    public FetchMagCertificateTask(Context appContext, SharedPreferences consolePreferences, TypedSettings appPolicies,
                                   ClientCertRequestMessage certRequest, boolean checkForceFetch)
    {
        this(appContext, consolePreferences, appPolicies, certRequest);
        forceFetch = checkForceFetch;
    }

    private ServerAddress buildServerUrl(String host)
    {
        if (!host.startsWith("http") && !host.startsWith("https"))
        {
            host = "https://" + host;
        }
        return ServerAddress.fromUrl(host, false);
    }

    /**
     * Empty or null settings give -1, so a missing tunnel mode never equals 1; non-numeric text
     * makes Integer.parseInt throw NumberFormatException.
     */
    private int parseIntOrDefault(String setting)
    {
        if(TextUtils.isEmpty(setting))
        {
            return -1;
        }
        return Integer.parseInt(setting);
    }

    /**
     * Both values come from the AppTunnelingPoliciesV2 group: EnableAppTunnel must parse as true,
     * ignoring case, and AppTunnelMode must equal 1. For example, enabled true with mode 2 returns
     * false.
     */
    private boolean isAppTunnelingEnabled()
    {
        String settings = "AppTunnelingPoliciesV2";
        String enableStr = "EnableAppTunnel";
        String tunelingModeStr = "AppTunnelMode";
        boolean enabled = Boolean.parseBoolean(appPolicies.getString(settings, enableStr));
        int tunnelingMode = parseIntOrDefault(appPolicies.getString(settings, tunelingModeStr));
        if(enabled && tunnelingMode == 1)
            return true;
        return false;
    }

    /**
     * Writes all three fields of the inherited result, so every branch of execute sets success,
     * code and data together.
     */
    private void setResult(boolean isSuccess, int code, Object data)
    {
        result.setSuccess(isSuccess);
        result.setCode(code);
        result.setData(data);
    }

    @Override
    public String getName()
    {
        return "com.airwtach.core.login.ACTION_FETCH_MAG_CERTIFICATE";
    }

    /**
     * Builds the header from the key, the application's package name and the device uid; execute
     * attaches it just before sending.
     */
    public HMACHeader createHmacHeader(Context context, byte[] hmacKey)
    {
        return new HMACHeader(hmacKey,context.getApplicationContext().getPackageName(), LanriLorDevice.getAwDeviceUid(context));
    }

    @Override
    public TaskResult execute()
    {
        // The branches run in this order, so a policy-disabled app gets success code 28 even when
        // the key or the network is missing. Codes 28 and 29 both report success without any
        // network call.
        if (!isAppTunnelingEnabled())
        {
            setResult(true, 28,
                    appContext.getString(R.string.awsdk_message_fetch_mag_certificate_not_support));
        }
        else if (!TextUtils.isEmpty(magCertData) && !forceFetch)
        {
            setResult(true, 29,
                    appContext.getString(R.string.awsdk_message_fetch_mag_certificate_already_present));
        }
        else if (ByteArrayUtils.isNullOrAllZero(hmacKey))
        {
            setResult(false, 27,
                    appContext.getString(R.string.awsdk_hmac_empty));
        }
        else
        {
            if(NetworkUtils.isNetworkConnected(appContext))
            {
                try
                {
                    // The host, device id and group id are set through static GatewaySettings
                    // calls before the request is signed and sent.
                    GatewaySettings.loadFromConnection(buildServerUrl(host));
                    GatewaySettings.setDeviceId(LanriLorDevice.getAwDeviceUid(appContext));
                    GatewaySettings.setActivationCode(groupId);

                    certRequest.setHMACHeader(createHmacHeader(appContext,hmacKey));
                    try
                    {
                        // A MalformedURLException is only logged and execution continues; the
                        // empty-certificate check below then turns it into a failure if nothing
                        // was decrypted.
                        certRequest.send();
                    }
                    catch (MalformedURLException e1)
                    {
                        LanriLorLog.error("FetchMagCertificateTask: Malformed URL for Client cert request.",e1);
                    }
                    magCertData = certRequest.getDecryptedCertificate();
                    // An empty certificate is turned into a GatewayException, so it shares the
                    // failure path below: code 27 with the client-cert error message.
                    if(TextUtils.isEmpty(magCertData))
                    {
                        throw new GatewayException("Unable to fetch meg certificate");
                    }

                    LanriLorLog.info("FetchMagCertificateTask: Mag certificate is fetched successfully ");
                    GatewaySettings.setDebugEnabled(true);
                    // On success the result data is the certificate text itself rather than a
                    // message, with code 26.
                    setResult(true, 26, magCertData);

                }
                catch (GatewayException e)
                {
                    LanriLorLog.error("FetchMagCertificateTask: There was an error in fetch mag certificate ", e);
                    setResult(false, 27,
                            appContext.getString(R.string.awsdk_message_client_cert_error));
                }
            }
            else
            {
                // No connection yields failure code 1 without touching GatewaySettings or sending
                // anything.
                setResult(false, 1, appContext.getString(R.string.awsdk_no_internet_connection));
            }
        }
        // result is the inherited object changed by setResult, so each call returns that same
        // instance with its latest values.
        return result;
    }
}
