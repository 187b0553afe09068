package com.lanrilor.net.securechannel;

import android.content.Context;
import android.content.res.AssetManager;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.FileUtils;
import com.lanrilor.util.IdentityCredentials;
import com.lanrilor.util.IoUtils;
import com.lanrilor.util.ReportAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/***
 * This utility class creates the Secure Channel: it requests and verifies the server certificate, ensures a device
 * identity and creates and sends the check in message to obtain negotiated security session information.
 */
public class SecureChannelSetup
{
	private static SecureChannel secureChannel;

	private static final String LOG_TAG = "SecureChannelUtility";
	private static final String SERVER_CERT_FILE_NAME = "serverCert.cer";
	private static final String SIGNED_CERT_FILE_NAME = "signedCert.cer";
	private static final String CERT_PKEY_FILE_NAME = "certPkey.enc";

	private SecureChannelSetup()
	{
	}

	public static int thirty=30;
	public static int one=1;
	public static int two=2;
	public static int zero;


	public static int getOne(){
		return 1;
	}
	public static int getZero(){
		return 0;
	}
	public static int getTwo(){
		return 2;
	}
	public static int getSixty(){
		return 60;
	}

	public static boolean isSecureChannelReady(SecureChannel secureChannel)
	{
		FileInputStream serverCertInputStream = null;
		X509Certificate serverCert = null;
		try
		{
			File serverCertFile = new File(secureChannel.getIdentityCredentials().certificate);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			serverCertInputStream = new FileInputStream(serverCertFile);

			serverCert = (X509Certificate) cf.generateCertificate(serverCertInputStream);

			serverCert.checkValidity();
		}
		catch (Exception e)
		{
			LanriLorLog.error(SecureChannelSetup.LOG_TAG, "Secure Channel client certificate is invalid", e);
			return false;
		}
		finally
		{
			IoUtils.closeQuietly(serverCertInputStream);
		}

		File signedCertFile = new File(secureChannel.getServerCertificatePath());
		return matchesBundledCertificate(signedCertFile);
	}
	
	/***
	 * Generates new credentials for the device identity and registers them with the secure channel.
	 * If an identity already exists, it is reported and then replaced by a newly generated one.
	 * @param context
	 * @return true if the device identity was generated.
	 */
	private static boolean ensureDeviceIdentity(Context context)
	{
		File x509File = getFilesDirFile(context, SIGNED_CERT_FILE_NAME);
		File pKeyFile = getFilesDirFile(context, CERT_PKEY_FILE_NAME);
		if (x509File != null && pKeyFile != null)
		{
			// We already have an identity.
			if (x509File.exists())
			{
				String thumbprintAsHexString = ArrayUtils.toHexString(OpenSslCipher.getThumbprint(x509File));
				String message = String.format("Device certificate already exists with timestamp: %s, thumbprint: %s", new Date(x509File.lastModified()), thumbprintAsHexString);
				ReportAdapterUtil.reportPreferenceEvent(context, PreferenceErrorListener.PreferenceErrorCode.CERTIFICATE_ALREADY_EXISTS, message);
			}

			if (generateDeviceIdentity(x509File.getAbsolutePath(), pKeyFile.getAbsolutePath()))
			{
				IdentityCredentials identityCredentials = new IdentityCredentials(x509File.getAbsolutePath(), pKeyFile.getAbsolutePath());
				secureChannel.setIdentityCredentials(identityCredentials);
			}
			else
			{
				LanriLorLog.warn("Failed generating device identity");
				return false;
			}

			return true;
		}
		return false;
	}


	/**
	 * Requests a server certificate from the server.
	 * 
	 * @param serverUrl
	 *            The console the certificate is asked from.
	 * @return a CertificateRequestResponse, or null if the request was unsuccessful.
	 */
	private static CertificateRequestResponse requestServerCertificate(String serverUrl)
	{
		CertificateRequestMessage certRequestMessage = new CertificateRequestMessage(secureChannel.getUserAgent(), secureChannel.getDeviceUid(), serverUrl);
		try 
		{
			certRequestMessage.send();
		}
		catch (MalformedURLException e) 
		{ 
			LanriLorLog.error("The server certificate request endpoint was invalid.", e);
		}
		int certResponseStatusCode = certRequestMessage.getResponseStatusCode();

		if (certResponseStatusCode == 200 && certRequestMessage.getCertificateResponse().isValid())
		{
			return certRequestMessage.getCertificateResponse();
		}
		LanriLorLog.warn("Response was invalid.");
		return null;
	}

	/**
	 * Sends a check in message to the server to complete the secure channel handshaking.
	 * 
	 * @param checkInMessage
	 *            a CheckInMessage that will be sent to the server.
	 * @return an instance of CryptoEngine with security information to be set on the SecureChannel, or null if the
	 *         check in failed.
	 */
	private static CryptoEngine performCheckIn(CheckInMessage checkInMessage)
	{
		CryptoEngine cryptoEngine = null;
		try
		{
			checkInMessage.send();
		}
		catch (MalformedURLException e)
		{
			LanriLorLog.error("The check-in URL is malformed.", e);
		}
		cryptoEngine = checkInMessage.getCryptoEngine();
		if (checkInMessage.getResponseStatusCode() == 200 && cryptoEngine.isValidResponse(checkInMessage.getResponseData()))
		{
			return cryptoEngine;
		}
		else
		{
			LanriLorLog.warn("Secure Channel checkin has failed! Reverting to insecure communication.");
			secureChannel.setSecurityLevel(SecurityLevel.NONE);
		}
		return null;
	}

	/***
	 * Generates a new device identity, which we'll use to identify ourselves to the server.
	 * 
	 * @return true if successful.
	 */
	private static boolean generateDeviceIdentity(String certificatePath, String privateKeyPath)
	{
		OpenSslCipher openSslCipher = OpenSslCipher.getInstance();

		String uuid = secureChannel.getDeviceUid();

		String oasisUuid = LanriLorDevice.getSeedValue("VEVNUF9LRVkx");

		return openSslCipher.generateIdentity(certificatePath, uuid, privateKeyPath, oasisUuid);
	}

  /**
	  * Convenience function for getting a File handle to something in the application data directory.
	  * 
	  * @param fileName
	  */
	private static File getFilesDirFile(Context context, String fileName)
	{
		return new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
	}

	/**
	 * Returns an untainted SecureChannel object in the event of a failure.
	 * 
	 * @param reason
	 * @return The secure channel in no security mode.
	 */
	private static SecureChannel handleFailure(FailureReason reason)
	{
		String message;
		LanriLorLog.warn("Secure channel setup failed, check the server logs.");
		switch (reason)
		{
			case CERTIFICATE_REQUEST_FAILED:
			{
				message = "Certificate request message was unsuccessful.";
			}
				break;
			case SERVER_CERTIFICATE_INVALID:
			{
				message = "The server certificate is untrusted.";
				break;
			}
			case DEVICE_IDENTITY_CREATION_FAILED:
			{
				message = "Could not create device identity.";
				break;
			}
			case CHECK_IN_FAILED:
			{
				message = "Check-in message failed.";
				break;
			}
			default:
			{
				message = null;
			}
		}
		if (message != null)
		{
			LanriLorLog.warn(message);
		}
		secureChannel.setSecurityLevel(SecurityLevel.NONE);
		return new SecureChannel();
	}

	/**
	 * Verifies whether the downloaded server certificate matches the certificate bundled with the agent.
	 * 
	 * @param downloadedServerCert
	 * @return true if they match.
	 */
	private static boolean matchesBundledCertificate(File downloadedServerCert)
	{
		File bundledServerCertificate = null;
		try
		{
			bundledServerCertificate = OpenSslCipher.getBundledServerCertificate();
		}
		catch (IOException e)
		{
			LanriLorLog.error("The certificate that was bundled with the agent is corrupt.", e);
		}
		
		return (bundledServerCertificate != null) && bundledServerCertificate.exists() && downloadedServerCert.exists() &&
		    OpenSslCipher.getInstance().certificatesMatch(downloadedServerCert.getAbsolutePath(), bundledServerCertificate.getAbsolutePath());
	}

	/**
	 * Creates a secure channel between the device and the server as required. The handshaking involves obtaining a
	 * server cert from the server. The check in process involves a request/response handshake to negotiate security
	 * session parameters. The result of this method is an instance of the SecureChannel object that encapsulates the
	 * settings and information required to secure communications over the channel.
	 * 
	 * @param userAgent
	 *            The user agent the channel's messages are sent with.
	 * @param packageName
	 *            The app's package name.
	 * @param deviceUid
	 *            The device uid.
	 * @param serverUrl
	 *            The Server URL the certificate request and check-in go to.
	 * @param assetManager
	 *            Must not be null for the secure channel to be set up.
	 * @param context
	 *            The context of this SecureChannel instance.
	 *             
	 * @return The SecureChannel instance that represents the handshaking results.
	 */
	public static SecureChannel setUpSecureChannel(String userAgent, String packageName,
        String deviceUid, String serverUrl,
        AssetManager assetManager, Context context)
    {
      secureChannel = new SecureChannel();
      if (userAgent == null || userAgent.length() == 0)
      {
        return secureChannel;
      }
      if (packageName == null || packageName.length() == 0)
      {
        return secureChannel;
      }
      if (deviceUid == null || deviceUid.length() == 0)
      {
        return secureChannel;
      }
      if (serverUrl == null || serverUrl.length() == 0)
      {
        return secureChannel;
      }
      if (assetManager == null)
      {
        return secureChannel;
      }
      
      // The secureChannel's user agent, package and device id need to be set before using it.
      secureChannel.setUserAgent(userAgent);
      secureChannel.setDeviceUid(deviceUid);
      secureChannel.setPackageName(packageName);

      // Secure Channel Phase 1
      CryptoEngine cryptoEngine;

      // Request the server-generated certificate.
      CertificateRequestResponse serverCertResponse = SecureChannelSetup.requestServerCertificate(serverUrl);

      if (serverCertResponse == null)
      {
        // Must bail out if we can't get a valid server certificate.
        return SecureChannelSetup.handleFailure(FailureReason.CERTIFICATE_REQUEST_FAILED);
      }

      // Store the acquired certificate.
      if (!SecureChannelSetup.saveServerCertificate(context, serverCertResponse.getServerCertificate()))
      {
        // The cert we got did not match the bundled one, or could not be stored.
        return SecureChannelSetup.handleFailure(FailureReason.SERVER_CERTIFICATE_INVALID);
      }
      
      if (!SecureChannelSetup.ensureDeviceIdentity(context))
      {
        // The device identity could not be generated.
        return SecureChannelSetup.handleFailure(FailureReason.DEVICE_IDENTITY_CREATION_FAILED);
      }

      // Secure Channel Phase 2
      CheckInMessage checkInMessage = new CheckInMessage(SecureChannelSetup.secureChannel, serverCertResponse.getCheckInData());

      // Perform the checkin process
      cryptoEngine = SecureChannelSetup.performCheckIn(checkInMessage);

      if (cryptoEngine == null)
      {
        return SecureChannelSetup.handleFailure(FailureReason.CHECK_IN_FAILED);
      }
      else
      {
        // Set the security level and the encryption keys on the secureChannel object.
        secureChannel.setSecurityLevel(cryptoEngine.getSecurityLevel());
        secureChannel.setEncryptionKeys(cryptoEngine.getEncryptionKeys());
      }

      return secureChannel;
    }

	/**
	 * Saves the server certificate that is returned from the server to the local file system.
	 * 
	 * @param certContents
	 * @return true if the certificate is saved successfully.
	 */
	private static boolean saveServerCertificate(Context context, byte[] certContents)
	{
		FileOutputStream fos;
		File outbound;
		try
		{
			fos = context.openFileOutput(SERVER_CERT_FILE_NAME, Context.MODE_PRIVATE);
			fos.write(certContents, 0, certContents.length);
			fos.flush();
		}
		catch (Exception e)
		{
			LanriLorLog.error("Failed writing file", e);
			return false;
		}

		try
		{
			fos.close();
		}
		catch (Exception e)
		{
			LanriLorLog.error("Failed writing file", e);
			return false;
		}

		outbound = getFilesDirFile(context, SERVER_CERT_FILE_NAME);
		if (certContents == null)
		{
			return false;
		}
		if (!matchesBundledCertificate(outbound))
		{
			return false;
		}
		SecureChannel secureChannel = SecureChannelSetup.secureChannel;

		secureChannel.setServerCertificatePath(outbound.getAbsolutePath());
		return true;
	}

	/**
	 * This function erases the server certificate and the client keys that establish the existing secure channel.
	 * 
	 * @param context
	 */
	public static void clearCertificates(Context context)
	{
		File serverCertFile;
		File clientEphemeralIdentity;
		File clientPkeyDecryption;

		// Zeroize the server certificate file.
		serverCertFile = getFilesDirFile(context, SERVER_CERT_FILE_NAME);
		if (serverCertFile != null)
		{
			FileUtils.zeroizeFile(serverCertFile.getAbsolutePath(), serverCertFile.length());
			serverCertFile.delete();
		}
		// Zeroize the client ephemeral keys file.
		clientEphemeralIdentity = getFilesDirFile(context, SIGNED_CERT_FILE_NAME);
		if (clientEphemeralIdentity != null)
		{
			FileUtils.zeroizeFile(clientEphemeralIdentity.getAbsolutePath(), clientEphemeralIdentity.length());
			clientEphemeralIdentity.delete();
		}
		// Zeroize the pkey decryption file.
		clientPkeyDecryption = getFilesDirFile(context, CERT_PKEY_FILE_NAME);
		if (clientPkeyDecryption != null)
		{
			FileUtils.zeroizeFile(clientPkeyDecryption.getAbsolutePath(), clientPkeyDecryption.length());
			clientPkeyDecryption.delete();
		}
	}

	enum FailureReason
	{
		CERTIFICATE_REQUEST_FAILED,
		SERVER_CERTIFICATE_INVALID, 
		DEVICE_IDENTITY_CREATION_FAILED, 
		CHECK_IN_FAILED
	}
}
