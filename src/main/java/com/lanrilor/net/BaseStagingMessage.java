/*
 * Sends a JSON POST to a staging endpoint whose path is built from the subclass's resource id, and
 * reads back credentials, EULA data and a status. onResponse turns the raw reply into a JSONObject
 * kept in response. parseResponse must run after it to copy the HMAC key, auth token, EULA id,
 * EULA content and status into the fields behind the getters. Subclasses provide the resource id
 * and the body bytes, and both timeouts are fixed at 60 seconds.
 */
package com.lanrilor.net;

import com.lanrilor.util.LanriLorLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.context.model.SdkContext;

public abstract class BaseStagingMessage extends HttpPostMessage
{
    /**
     * Status codes returned with the staging message response.
     */
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_RETRY = 5;
    public static final int STATUS_FAILED = 6;

    private static final String LOG_PREFIX = "BaseStagingMessage: ";
    protected final String transactionIdKey = "TransactionIdentifier";
    protected final String deviceIdKey = "DeviceIdentifier";
    protected final String deviceTypeKey = "DeviceType";

    private final String pathFormat = "deviceservices/awmdmsdk/v3/shareddevice/staging/%s";
    protected final int maxAttempts = 5;

    private final String hmacKeyField = "AWHMACKey";
    private final String authTokenField = "AWAuthenticationToken";
    protected final String eulaIdField = "EulaContentId";
    protected final String eulaContentField = "EulaContent";
    protected final String statusField = "Status";

    /**
     * Each parsed value keeps its default until a reply carrying that key is parsed; eulaId stays
     * -1 when no EULA id arrives.
     */
    private String hmacKey = "";
    private String authToken = "";
    private int eulaId = -1;
    private String eulaContent = "";
    /**
     * Starts at STATUS_SUCCESS, so a parsed reply without a Status field reads as success.
     */
    private int status = 1;
    protected String uid;
    protected SdkContext serverConfig;

    protected JSONObject response;

    /**
     * Returned as is by getCustomHttpHeaders, so entries added by subclasses go out with the
     * request.
     */
    protected HashMap<String, String> customHeaders = new HashMap<String, String>();

    public String getAuthToken()
    {
        return this.authToken;
    }

    public abstract String getResourceId();

    public int getEulaId()
    {
        return this.eulaId;
    }

    public String getEulaContent()
    {
        return this.eulaContent;
    }

    /**
     * Obtain the current timeout to connect to the server.
     * @return the timeout in milliseconds.
     */
    @Override
    protected int getConnectionTimeout()
    {
        // 60 Second timeout to connect to server
        return 60000;
    }

    @Override
    public String getContentType()
    {
        return "application/json";
    }

    @Override
    public Map<String, String> getCustomHttpHeaders()
    {
        return this.customHeaders;
    }

    @Override
    public abstract byte[] getPostData();

    /*
     * GETTERS AND SETTERS
     */

    public String getHmacKey()
    {
        return this.hmacKey;
    }

    /*
     * OVERRIDDEN METHODS
     */

    @Override
    public ServerAddress getServerAddress()
    {
        // Sets the path on the address object that serverConfig returns, so serverConfig must be
        // non-null. Resource id abc gives deviceservices/awmdmsdk/v3/shareddevice/staging/abc.
        ServerAddress address = this.serverConfig.getServerAddress();
        address.setPath(String.format(pathFormat, this.getResourceId()));

        return address;
    }

    @Override
    protected int getSoTimeout()
    {
        // 60 Second timeout to wait for data
        return 60000;
    }

    // Returns a newly created POST message object
    public BaseStagingMessage(String serverUrl, String deviceIdentifier, SdkContext serverConfig)
    {
        super(serverUrl);

        // A null device id is stored as empty; serverConfig is stored without a check.
        if (deviceIdentifier == null)
        {
            deviceIdentifier = "";
        }

        this.uid = deviceIdentifier;
        this.serverConfig = serverConfig;
    }

    /**
     * Each field is overwritten only when its key is present. getString and getInt throw on a
     * mismatched type, and the catch then stops parsing. Fields read before the failure keep their
     * new values, and later ones keep their old values. Returns this so the call can be chained.
     */
    public BaseStagingMessage parseResponse()
    {
        try
        {
            if (this.response != null)
            {
                if (this.response.has(this.hmacKeyField))
                {
                    this.hmacKey = this.response.getString(hmacKeyField);
                    // The literal text null in the reply counts as no value and is stored as
                    // empty, as with the auth token and EULA content below.
                    if (this.hmacKey == null || "null".equals(this.hmacKey))
                    {
                        this.hmacKey = "";
                    }
                }
                if (this.response.has(this.authTokenField))
                {
                    this.authToken = this.response.getString(authTokenField);
                    if (authToken == null || "null".equals(this.authToken))
                    {
                        this.authToken = "";
                    }
                }
                if (this.response.has(this.eulaIdField))
                {
                    this.eulaId = this.response.getInt(eulaIdField);
                }
                if (this.response.has(this.eulaContentField))
                {
                    this.eulaContent = this.response.getString(eulaContentField);
                    if (eulaContent == null || "null".equals(this.eulaContent))
                    {
                        this.eulaContent = "";
                    }
                }
                if (this.response.has(this.statusField))
                {
                    this.status = this.response.getInt(statusField);
                }
            }
        }
        catch (Exception e)
        {
            LanriLorLog.error("Error parsing staging response from server.", e);
        }

        return this;
    }

    public int getStatus()
    {
        return this.status;
    }

    /**
     * Sets the status code.
     *
     * @param mStatusCode the status code.
     */
    public void setStatusCode(int mStatusCode)
    {
        // Writes the inherited mStatusCode, which is separate from the status field returned by
        // getStatus.
        this.mStatusCode = mStatusCode;
    }

    @Override
    public void onResponse(byte[] data)
    {
        // Null or empty data returns early and leaves any earlier response in place.
        if(data == null) return;
        if(data.length==0) return;
        // Decodes the bytes with the platform's default charset.
        String stagingMessageResponse = new String(data);

        if (!"".equals(stagingMessageResponse))
        {
            try
            {
                this.response = new JSONObject(stagingMessageResponse);
            }
            catch (JSONException e)
            {
                // A reply that is not valid JSON clears response and marks the status failed. A
                // later parseResponse then finds no response and leaves the status at
                // STATUS_FAILED.
                this.response = null;
                this.status = STATUS_FAILED;
                LanriLorLog.error(
                        "There was an error in parsing the JSON from the response from LanriLor.",
                        e);
            }
        }
        else
        {
            LanriLorLog.warn("No response was received from the server.");
        }
    }
}
