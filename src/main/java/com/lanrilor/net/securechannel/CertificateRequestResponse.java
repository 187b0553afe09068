package com.lanrilor.net.securechannel;

import android.util.Base64;

import org.json.JSONObject;

/**
 * The console's reply to a CertificateRequestMessage: its secure channel certificate (DER, Base64)
 * and the check-in data (where and with which token the device checks in).
 */
public class CertificateRequestResponse
{
    private byte[] serverCertificate;
    private JSONObject checkInData;

    CertificateRequestResponse(byte[] body)
    {
        try
        {
            JSONObject json = new JSONObject(new String(body, "UTF-8"));
            serverCertificate = Base64.decode(json.getString("ServerCertificate"), Base64.DEFAULT);
            checkInData = json.getJSONObject("CheckInData");
        }
        catch (Exception e)
        {
            serverCertificate = null;
            checkInData = null;
        }
    }

    public boolean isValid()
    {
        return serverCertificate != null && serverCertificate.length > 0
                && checkInData != null && checkInData.optString("Url").length() > 0;
    }

    public byte[] getServerCertificate()
    {
        return serverCertificate;
    }

    public JSONObject getCheckInData()
    {
        return checkInData;
    }
}
