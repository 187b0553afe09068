/*
 * Command message for the SDK. It reads its server address and user agent from console preferences
 * and adds a requestor element to the body. It also decrypts replies flagged as encrypted before
 * the base class stores them.
 */
package com.lanrilor.bizlib.command;

import android.content.Context;
import android.util.Base64;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.SecureChannelConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SdkCommandMessage extends CommandMessage
{
	/**
	 * Name for the XML element containing the requestor.
	 */
	private static final String requestorElement = "requestor";
	
	/**
	 * Processor page to POST messages. Item is loaded from the application preferences. If absent,
	 * this default will be used.
	 */
	private static final String processorPath = "/DeviceServices/android/processor.aspx";
	
	private static final String encryptHeader = "x-aw-encrypt";
	
	/**
	 * String that uniquely identifies the requestor.
	 */
	private String requestor;

	public SdkCommandMessage(final Context context, final String requestor)
	{
		// The address and user agent come from static helpers because no instance method can be
		// called in the super(...) argument list.
		super(context, CommandStatusType.IDLE, "", getUserAgent(), createServerAddress());
		this.requestor = requestor;
	}
	
	private String decrypt(String response)
	{
		String baseKey = mHMACHeader.getSecret();
		// The key is the first 32 characters of the shared secret. With no secret the method
		// returns "", which the base onResponse ignores, so the reply is dropped.
		String key = baseKey != null && baseKey.length() > 0 ? baseKey.substring(0, 32) : "";
		
		if (!(key == null || key.length() == 0))
		{
			// response is "<iv>:<ciphertext>", both Base64 encoded
			String[] components = response.split( ":" );
			// components[0] is the IV and components[1] is the ciphertext, each Base64-decoded
			// without line wrapping.
			return new String (OpenSslCipher.getInstance().decrypt(Base64.decode(components[1], Base64.NO_WRAP), key.getBytes(), Base64.decode(components[0], Base64.NO_WRAP)));
		}
		else
		{
			return "";
		}
	}

	/**
	 * @return Absolute address of the server where we POST
	 */
	private static ServerAddress createServerAddress()
	{
		ServerAddress result = new SecureChannelConfig().getHostInfo();
		// Uses the "cmdAppPath" preference, trimmed, or processorPath when that preference is
		// absent.
		result.setAppPath(SDKContextHolder.getInstance().getConsolePreferences().getString("cmdAppPath", processorPath).trim());
		return result;
	}

	private static String getUserAgent()
	{
		return SDKContextHolder.getInstance().getConsolePreferences().getString("userAgent", "");
	}
	
	@Override
	protected void writeExtraXml(final XmlSerializer xmlSerializer) throws IllegalArgumentException,
			IllegalStateException, IOException
	{
		xmlSerializer.startTag("", requestorElement);
		// Writes the requestor given to the constructor; SdkCommandSendThread passes the
		// configured server URL here.
		xmlSerializer.text(requestor);
		xmlSerializer.endTag("", requestorElement);
	}

	public String getRequestor()
	{
	    return requestor;
	}
	
	@Override
	public void onResponse(byte[] bytes)
	{
	    // An empty body returns early and leaves the stored response as it was.
	    if (bytes.length == 0)
	    {
	        return;
	    }
	    
	    List<String> encrypt = getHeaderValue(encryptHeader);
	    boolean response = false;
	    
	    if (!encrypt.isEmpty())
	    {
	        for (int i = 0; i < encrypt.size(); ++i)
	        {
	            // Any header value exactly equal to HMACV1-AES256 marks the reply as encrypted.
	            // Other values leave it treated as plain text.
	            response |= encrypt.get(i).contentEquals("HMACV1-AES256");
	        }
	    }
	    
	    if (response)
	    {
    	    String decrypted = decrypt(new String(bytes).trim());
    	    
    	    try
    	    {
                // The decrypted text is re-encoded as UTF-8 before the base class decodes it.
                bytes = decrypted.getBytes("UTF-8");
    	    }
    	    catch (UnsupportedEncodingException e)
    	    {
    	        LanriLorLog.error("Exception", "Unsupported Encoding Exception", e);
    	    }
	    }
	    
	    super.onResponse(bytes);
	}
}
