/*
 * Builds phase 2 of the secure channel setup as a POST to the check-in URL from the certificate
 * request's reply. The body carries the device uid and package name from the SecureChannel, the
 * token from the check-in data, and the identity certificate read from its file path as one-line
 * Base64. The raw reply is kept as given for later reading.
 */
package com.lanrilor.net.securechannel;

import android.util.Base64;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Phase 2 of the secure channel setup: hands the device identity certificate and the check-in token
 * to the URL the certificate request named; the reply is read by {@link #getCryptoEngine()}.
 */
public class CheckInMessage extends HttpPostMessage
{
    private final SecureChannel secureChannel;
    private final JSONObject checkInData;
    private final CryptoEngine cryptoEngine = new CryptoEngine();
    /**
     * Starts empty, so getResponseData does not return null before a reply arrives.
     */
    private byte[] responseData = new byte[0];

    public CheckInMessage(SecureChannel secureChannel, JSONObject checkInData)
    {
        super(secureChannel.getUserAgent());
        this.secureChannel = secureChannel;
        this.checkInData = checkInData;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        // A missing "Url" gives an empty string, which parse turns into an address with an empty
        // host and the malformed flag set.
        return ServerAddress.parse(checkInData.optString("Url"), false);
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
            // The identity's certificate field is a file path; the whole file is read on each
            // call.
            byte[] certificate = Files.readAllBytes(Paths.get(secureChannel.getIdentityCredentials().certificate));
            // NO_WRAP keeps the Base64 on a single line inside the JSON string; a missing "Token"
            // is sent as an empty string.
            return new JSONObject()
                    .put("DeviceUid", secureChannel.getDeviceUid())
                    .put("PackageName", secureChannel.getPackageName())
                    .put("Token", checkInData.optString("Token"))
                    .put("DeviceCertificate", Base64.encodeToString(certificate, Base64.NO_WRAP))
                    .toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (IOException | org.json.JSONException e)
        {
            // If the certificate file cannot be read or the JSON cannot be built, the POST is sent
            // with an empty body.
            return new byte[0];
        }
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        // Replaces the previous reply; the body is stored as it came in, without being parsed.
        this.responseData = responseData;
    }

    public byte[] getResponseData()
    {
        return responseData;
    }

    public CryptoEngine getCryptoEngine()
    {
        return cryptoEngine;
    }
}
