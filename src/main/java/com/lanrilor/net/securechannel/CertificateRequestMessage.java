/*
 * Builds phase 1 of the secure channel setup as a POST: the console URL with a fixed path, and a
 * JSON body naming the device. The reply body is parsed into a CertificateRequestResponse. Until
 * onResponse runs, getCertificateResponse returns a response built from an empty body, whose parse
 * fails, so its isValid is false.
 */
package com.lanrilor.net.securechannel;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Asks the console for its secure channel certificate, for this device (phase 1 of the secure
 * channel setup).
 */
public class CertificateRequestMessage extends HttpPostMessage
{
    static final String PATH = "/deviceservices/securechannel/certificaterequest";

    private final String deviceUid;
    private final String serverUrl;
    private CertificateRequestResponse certificateResponse = new CertificateRequestResponse(new byte[0]);

    public CertificateRequestMessage(String userAgent, String deviceUid, String serverUrl)
    {
        super(userAgent);
        this.deviceUid = deviceUid;
        this.serverUrl = serverUrl;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        // setPath replaces any path and query given in serverUrl; for example, "host/x?y=1"
        // becomes PATH with an empty query.
        ServerAddress address = ServerAddress.parse(serverUrl, false);
        address.setPath(PATH);
        return address;
    }

    @Override
    public String getContentType()
    {
        return "application/json";
    }

    @Override
    public byte[] getPostData()
    {
        try
        {
            // The body is {"DeviceUid":"<uid>"} in UTF-8; with org.json, a null uid leaves the key
            // out.
            return new JSONObject().put("DeviceUid", deviceUid).toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException e)
        {
            // If the JSON cannot be built, the POST goes out with an empty body.
            return new byte[0];
        }
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        // A null or unparsable body yields a response with null fields, because the constructor
        // catches every exception.
        certificateResponse = new CertificateRequestResponse(responseData);
    }

    public CertificateRequestResponse getCertificateResponse()
    {
        return certificateResponse;
    }
}
