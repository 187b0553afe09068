package com.lanrilor.net.securechannel;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The session a check-in negotiated, read from the console's reply: the security level and the
 * channel URL issued for this device's enveloped messages.
 */
public class CryptoEngine
{
    static final String SECURE_CHANNEL_URL = "SecureChannelUrl";

    private SecurityLevel securityLevel = SecurityLevel.NONE;
    private final Map<String, String> encryptionKeys = new HashMap<>();

    /** Reads the check-in reply; false when it is not a reply this engine can use. */
    public boolean isValidResponse(byte[] response)
    {
        try
        {
            JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
            securityLevel = SecurityLevel.fromValue(json.getInt("SecurityLevel"));
            encryptionKeys.put(SECURE_CHANNEL_URL, json.getString(SECURE_CHANNEL_URL));
            return securityLevel == SecurityLevel.ENCRYPTED;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public SecurityLevel getSecurityLevel()
    {
        return securityLevel;
    }

    public Map<String, String> getEncryptionKeys()
    {
        return encryptionKeys;
    }
}
