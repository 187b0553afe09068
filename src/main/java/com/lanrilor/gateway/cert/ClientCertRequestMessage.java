/*
 * Builds an XML certificate request from GatewaySettings and device values, and posts it as
 * application/xml without a proxy to the authentication path. The host, port and protocol come
 * from GatewaySettings. onResponse parses the reply into a ClientCertResponseParser. After that,
 * getDecryptedCertificate passes the certificate text and the package name to OpenSslCipher for
 * decryption. Before any response, or after a SAXException, there is no parser, so it returns
 * null.
 */
package com.lanrilor.gateway.cert;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.LanriLorLog;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;

import org.xml.sax.SAXException;

public class ClientCertRequestMessage extends HttpPostMessage {
    /**
     * Defines the message endpoint
     */
    public static final String AUTH_ENDPOINT_PATH = "/deviceservices/AuthenticationEndpoint.aws";	
	
	private ClientCertResponseParser responseParser;
	private Context context;
	
	public ClientCertRequestMessage(Context context, String url) {
		super(url);
        this.context = context;
	}

    public String getDecryptedCertificate() {
        // responseParser stays null until onResponse runs, and is reset to null when parsing
        // fails, so both cases give null.
        if (responseParser == null) {
            return null;
        } else {
            String encryptedCert = responseParser.getCertificate();
            return OpenSslCipher.getInstance().decrypt(encryptedCert, context.getPackageName());
        }
    }
	
	public String getContentType() {
		return "application/xml";
	}
	
	public byte[] getPostData() {
        // The package name fills both BundleId and AuthenticationGroup.
        String pnm = context.getPackageName();

        // user supplied values are escaped so they cannot alter the request structure
        String xml = "<test>" +
            "<Username>" + TextUtils.htmlEncode(String.valueOf(GatewaySettings.getUsername())) + "</Username>" +
            "<ActivationCode>" + TextUtils.htmlEncode(String.valueOf(GatewaySettings.getActivationCode())) + "</ActivationCode>" +
            "<Udid>" + LanriLorDevice.getAwDeviceUid(context) + "</Udid>" +
            "<DeviceType>5</DeviceType>" +
            "<BundleId>" + pnm + "</BundleId>" +
            "<RequestingApp></RequestingApp>" +
            "<AuthenticationType>4</AuthenticationType>" + // Certificate Auth
            "<AuthenticationGroup>" + pnm + "</AuthenticationGroup>" +
            "</test>";

		String logXml = "Sending cert request - " + xml;
		
		byte[] data;
		try {
			// The fallback to the platform default charset runs only if UTF-8 is reported as
			// unsupported.
			data = xml.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LanriLorLog.error("Error sending certificate request using UTF-8 charset. Using default charset. Error :" + e.getMessage());
			data = xml.getBytes();
		}
		return data;
	}
	
	public Proxy getProxy() {
		return Proxy.NO_PROXY;
	}
	
	public ServerAddress getServerAddress() {
		// buildServerAddress supplies host, port, protocol and gzip flag, and only the path is
		// added here.
		ServerAddress serverAddress = GatewaySettings.buildServerAddress();
		serverAddress.setPath(AUTH_ENDPOINT_PATH);
		return serverAddress;
	}
	
	protected int getSoTimeout() {
		return 60000;
	}

	public void onResponse(byte[] response) {
		// Decodes with the platform default charset and trims surrounding whitespace before
		// handing the text to the parser.
		String strResponse = new String(response).trim();
		String logXml = "Cert response - " + strResponse;
		
		responseParser = new ClientCertResponseParser(strResponse);
		try {
			responseParser.parse();
		} catch (SAXException e) {
			// Dropping the parser makes getDecryptedCertificate return null instead of using
			// partly parsed fields.
			responseParser = null;
		}
	}

}
