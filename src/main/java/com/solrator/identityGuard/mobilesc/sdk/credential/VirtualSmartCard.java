/*
 * Keeps the state of a software smart card in one JSON document with a native part, which holds
 * the key and data managers, and a javascript part, which holds the card state as text. The
 * document is written encrypted to a file with a device key. Construction loads and decrypts that
 * file or takes a JSON object, restores both managers, and creates random CPLC data when none
 * exists. Getters parse the javascript state once into cached fields (activation status, PIN
 * rules, certificates, expiry dates), and saveState writes the file and marks that cache stale.
 * Key, crypto and data calls pass straight through to the two managers.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.util.Log;

import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SdkInitState;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.CryptoInitializer;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileReEncryptor;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import com.solrator.identityGuard.mobilesc.sdk.util.IntegralToString;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Software virtual smart card whose state is kept in an encrypted file.
 */
public class VirtualSmartCard
{
	/**
	 * Holds keys and performs crypto operations; filled from the "keyManager" object of the native
	 * state and written back by buildStateJson and toJsonString.
	 */
	private KeyManager keyManager;

	/**
	 * Holds data blobs by handle; certificate and facial image containers in the applet state only
	 * hold handles, which are resolved here.
	 */
	private DataManager dataManager;

	// Other
	private Context context;
	private String fileName;
	/**
	 * Text of the javascript part of the document; every parse in this class starts from it, and
	 * saveState replaces it.
	 */
	private String stateJson;

	private SecureRandom random;

/**
 * Compared byte for byte with each applet's "aid" array to pick the one applet state that all
 * lookups use.
 */
private static final byte[] appletAid =
		{(byte) 0xa0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00, 0x01,
			0x00};
	private static final byte[] pivAuthTag =
		{0x5f, (byte) 0xc1, 0x05};
	private static final byte[] digitalSignTag =
		{0x5f, (byte) 0xc1, 0x0a};
	private static final byte[] keyMgmtTag =
		{0x5f, (byte) 0xc1, 0x0b};
	private static final byte[] cardAuthTag =
		{0x5f, (byte) 0xc1, 0x01};
	private static final byte[] facialImageTag =
		{0x5f, (byte) 0xc1, 0x08};

	/**
	 * Position matters: loadCertificates reads indexes 0 to 4 by fixed meaning, and
	 * getCertificateBytes takes a caller index into this list.
	 */
	private static final List<byte[]> dataTags =
		Arrays.asList(pivAuthTag, digitalSignTag, keyMgmtTag, cardAuthTag,
			facialImageTag);

	/**
	 * Indexed by the same position as dataTags, so position n pairs the nth data tag with the nth
	 * key reference, for example 0 gives pivAuthTag and 0x9a, and 3 gives cardAuthTag and 0x9e.
	 */
	private static final List<Integer> keyReferenceIds =
		Arrays.asList(0x9a, 0x9c, 0x9d, 0x9e);

	/**
	 * True once refreshState has filled the cached fields below; saveState sets it back to false
	 * after a successful write.
	 */
	private boolean loaded = false;
	private SmartCredentialActivationStatus activationStatus;
	private byte[] digitalSignCert;
	private Date digitalSignExpiry;
	private byte[] cardAuthCert;
	private byte[] facialImage;
	private Date cardAuthExpiry;
	private byte[] keyMgmtCert;
	private Date keyMgmtExpiry;
	private byte[] pivAuthCert;
	private Date pivAuthExpiry;
	/**
	 * Holds four entries in PIV auth, digital sign, key management, card auth order, and may hold
	 * nulls until the expiry getters remove them.
	 */
	private List<Date> expiryDates;
	/**
	 * Raw certificate bytes in the order their containers were found; entries can be null when
	 * extraction failed, and only emptiness is checked later.
	 */
	private List<byte[]> certificates;
	private boolean fipsMode;
	private boolean unblockSupported;
	private SmartCredentialPinRules pinRules;
	/**
	 * Set to 0 by refreshState before parsing, and to -1 by getPinAttemptsRemainingFrom when the
	 * PIN data is missing.
	 */
	private int pinAttemptsRemaining;

	/**
	 * Scans key containers and returns ACTIVATED at the first one whose type is 1 and state is 3,
	 * reading the long key names when "keyType" is present and the short "t" and "s" names
	 * otherwise. With no match the secure channel flag decides, for example closed gives ACTIVATED
	 * and open gives PARTIALLY_ACTIVATED. A missing container list or a missing field in any
	 * container gives UNKNOWN.
	 */
	private SmartCredentialActivationStatus resolveActivationStatus(JSONObject appletState, boolean secureChannelClosed) {
		try
		{
			// get keystore data.
			JSONArray containers = getKeyContainers(appletState);
			if (containers == null)
			{
				return SmartCredentialActivationStatus.UNKNOWN;
			}


			for (int i = 0; i < containers.length(); i++)
			{
				JSONObject keyContainer = containers.getJSONObject(i);
				if (keyContainer.has("keyType")) {
					if (keyContainer.getInt("keyType") == 1 && keyContainer.getInt("containerState") == 3)
					return SmartCredentialActivationStatus.ACTIVATED;
				} else {
					if (keyContainer.getInt("t") ==  1 && keyContainer.getInt("s") == 3)
						return SmartCredentialActivationStatus.ACTIVATED;
				}
			}
			return secureChannelClosed ? SmartCredentialActivationStatus.ACTIVATED : SmartCredentialActivationStatus.PARTIALLY_ACTIVATED;
		}
		catch (JSONException e)
		{
			// ignore this, which will lead to an unknown status.
			SdkLog.error("VirtualSmartCard", "JSON error retrieving activation status: ", e);
		}
		return SmartCredentialActivationStatus.UNKNOWN;
	}

	/**
	 * Runs the one-time crypto setup, which the shared SdkInitState singleton guards, before
	 * initState reads the encrypted file, because the file reader depends on that setup.
	 */
	public VirtualSmartCard(Context context, String fileName)
	{
		this.context = context;
		this.fileName = fileName;
		SdkInitState sdkInitState = SdkInitState.getInstance();
		if (!sdkInitState.isInitialized())
		{
			CryptoInitializer.initialize();
			sdkInitState.setInitialized(true);
		}

		random = new SecureRandom();
		keyManager = new KeyManager();
		dataManager = new DataManager();

		initState();
	}

	/**
	 * Builds the card from an in-memory JSON document instead of the file; context and fileName
	 * are left unset here.
	 */
	public VirtualSmartCard(JSONObject card)
	{
		SdkInitState sdkInitState = SdkInitState.getInstance();
		if (!sdkInitState.isInitialized())
		{
			CryptoInitializer.initialize();
			sdkInitState.setInitialized(true);
		}

		random = new SecureRandom();
		keyManager = new KeyManager();
		dataManager = new DataManager();

		loadState(card);
	}

	/**
	 * Returns the first applet state whose "aid" equals appletAid, or null when the array is
	 * missing, nothing matches, or any entry lacks a valid "aid".
	 */
	private JSONObject findAppletState(JSONObject jCard)
	{
		// get applet data
		try
		{
			if (!jCard.has("appletStates"))
			{
				return null;
			}

			JSONArray appletArray = jCard.getJSONArray("appletStates");
			for (int i = 0; i < appletArray.length(); i++)
			{
				JSONObject appletState = appletArray.getJSONObject(i);
				byte[] aid = ByteCodec.jsonStringToBytes(appletState.getJSONArray("aid").toString());
				if (Arrays.equals(aid, appletAid))
				{
					return appletState;
				}
			}
		}
		catch (JSONException e)
		{
			// ignore, indicating it could not be found
		}

		return null;
	}

	/**
	 * Finds the data container whose "t" tag equals dataTags at tagPosition, resolves its "h"
	 * handle through the data manager and unwraps the certificate. tagPosition must be 0 to 4,
	 * because dataTags.get throws outside that range and only JSONException is caught here.
	 */
	private byte[] findCertificate(JSONObject appletState, int tagPosition)
	{
		try
		{
			// get keystore data.
			if ((appletState != null) && appletState.has("dataContainerManager"))
			{
				JSONObject dataManager =
					appletState.getJSONObject("dataContainerManager");
				if (dataManager.has("containers"))
				{
					JSONArray dataArray = dataManager.getJSONArray("containers");
					for (int i = 0; i < dataArray.length(); i++)
					{
						JSONObject data = dataArray.getJSONObject(i);
						byte[] certTag = ByteCodec.jsonArrayToBytes(data.getJSONArray("t"));
						if (Arrays.equals(certTag, dataTags.get(tagPosition)))
						{
							String dataHandle = data.getString("h");
							byte[] rawCert = this.dataManager.getData(dataHandle);
							return extractCertificateBytes(rawCert);
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			// ignore this, which will lead to a null value return.
			SdkLog.error("VirtualSmartCard", "JSON error retrieving certificate: ", e);
		}

		return null;
	}

	/**
	 * Shared by every key lookup; returns null instead of throwing when the applet state, its
	 * "keyContainerManager" or that object's "containers" is missing.
	 */
	private JSONArray getKeyContainers(JSONObject appletState)
	{
		if (appletState == null)
		{
			return null;
		}

		try
		{
			JSONObject keyManager = null;

			if (appletState.has("keyContainerManager"))
			{
				keyManager = appletState.getJSONObject("keyContainerManager");
			}

			if ((keyManager != null) && keyManager.has("containers"))
			{
				return keyManager.getJSONArray("containers");
			}
		}
		catch (JSONException e)
		{
			// ignore this, which will lead to a null value return.
			SdkLog.error("VirtualSmartCard", "JSON error getting key manager containers: ", e);
		}

		return null;
	}

	/**
	 * Maps 0 to NOT_ALLOWED and 1 to ALLOWED; every other value, including negatives, becomes
	 * REQUIRED.
	 */
	private PinRulesValue parsePinRulesValue(int value)
	{
		if (value == 0)
		{
			return PinRulesValue.NOT_ALLOWED;
		}
		else if (value == 1)
		{
			return PinRulesValue.ALLOWED;
		}
		else
		{
			return PinRulesValue.REQUIRED;
		}
	}

	/**
	 * True when some key container has reference "r" 0 and state "s" 3; a container that lacks
	 * either field throws, and the method then returns false.
	 */
	private boolean isUnblockSupported(JSONObject appletState)
	{
		try
		{
			// get keystore data.
			JSONArray containers = getKeyContainers(appletState);
			if (containers == null)
			{
				return false;
			}

			for (int i = 0; i < containers.length(); i++)
			{
				JSONObject keyContainer = containers.getJSONObject(i);
				if ((keyContainer.getInt("r") == 0) && (keyContainer.getInt("s") == 3))
				{
					return true;
				}
			}

			return false;
		}
		catch (JSONException e)
		{
			// ignore this, which will lead to a false return.
			SdkLog.error("VirtualSmartCard", "JSON error retrieving unblock supported status: ", e);
		}

		return false;
	}

	/**
	 * Reads "pinManager" from the object it is given, which refreshState passes as the applet
	 * state. A missing "applicationPIN" or "retries" throws JSONException inside getJSONObject or
	 * getInt, so such states also end as -1.
	 */
	private int getPinAttemptsRemainingFrom(JSONObject jCard)
	{
		if (jCard == null)
			return -1;

		try
		{
			// get keystore data.
			JSONObject pinManager = null;
			if (jCard.has("pinManager"))
			{
				pinManager = jCard.getJSONObject("pinManager");
			}

			if (pinManager != null)
			{
				JSONObject applicationPin =
					pinManager.getJSONObject("applicationPIN");
				if (applicationPin != null)
				{
					return applicationPin.getInt("retries");
				}
			}

			return -1;
		}
		catch (JSONException e)
		{
			// ignore this, which will lead to a -1 return.
			SdkLog.error("VirtualSmartCard", "JSON error retrieving pin attempts remaining: ", e);
		}

		return -1;
	}

	/**
	 * All six policy keys ("dp", "pu", "lap", "ml", "scp", "uap") must be present; one missing key
	 * throws and the whole result is null rather than partly filled rules.
	 */
	private SmartCredentialPinRules parsePinRules(JSONObject jCard)
	{
		if (jCard == null)
		{
			return null;
		}

		try
		{
			// get keystore data.
			JSONObject pinManager = null;
			if (jCard.has("pinManager"))
			{
				pinManager = jCard.getJSONObject("pinManager");
			}

			if (pinManager != null)
			{
				JSONObject pinRules = pinManager.getJSONObject("applicationPINPolicy");
				if (pinRules != null)
				{
					SmartCredentialPinRules scPinRules = new SmartCredentialPinRules();
					scPinRules.setDigitPolicy(parsePinRulesValue(pinRules.getInt("dp")));
					scPinRules.setIsPinUpdateAllowed(pinRules.getBoolean("pu"));
					scPinRules.setLowercasePolicy(parsePinRulesValue(pinRules.getInt("lap")));
					scPinRules.setMinimumLength(pinRules.getInt("ml"));
					scPinRules.setSpecialCharactersPolicy(parsePinRulesValue(pinRules.getInt("scp")));
					scPinRules.setUppercasePolicy(parsePinRulesValue(pinRules.getInt("uap")));
					return scPinRules;
				}
			}

			return null;
		}
		catch (JSONException e)
		{
			// ignore this, which will lead to a null value return.
			SdkLog.error("VirtualSmartCard", "JSON error retrieving pin rules: ", e);
		}

		return null;
	}

	/**
	 * Returns false when the flag is absent or unreadable.
	 */
	private boolean isFipsRequired(JSONObject jCard)
	{
		boolean enableFipsMode = false;
		try
		{
			if (jCard != null && jCard.has("fips"))
			{
				enableFipsMode = jCard.getBoolean("fips");
			}
		}
		catch(Exception e)
		{
			SdkLog.error("VirtualSmartCard", "JSON error reading FIPS mode required: ", e);
		}
		return enableFipsMode;
	}

	/**
	 * <p>
	 * Extract the certificate bytes from a tag value
	 *
	 * <p>
	 * Takes the certificate value from tag 0x70 and decompresses it when
	 * the info tag 0x71 marks it as compressed.
	 *
	 * @param tagValue  tag value with DER encoded certificate
	 * @return byte[]  array of certificate bytes, or null on a parse error
	 */
	private byte[] extractCertificateBytes(byte[] tagValue)
	{
		// Stays null when the input is empty, and also when no 0x70 tag is found.
		byte[] certBytes = null;
		// Null means no valid 0x71 tag was seen; only a one-byte 0x71 value sets it, so a missing
		// or longer tag leaves the bytes uncompressed.
		Boolean compressed = null;

		// make sure we have certificate tag data to parse
		if ((tagValue != null) && (tagValue.length != 0))
		{
			try
			{
				BerTlvParser parser = new BerTlvParser(tagValue);

				// loop over the parsed TLVs looking for the certificate
				// object tag and the compression tag
				while (true)
				{
					// look for the tag with the certificate value
					if (parser.getTag() == 0x70)
					{
						certBytes = parser.getValue();
					}
					// look for the tag telling whether the value is compressed
					if (parser.getTag() == 0x71)
					{
						// Require that value is exactly 1 byte
						if (parser.getValue() != null &&
							parser.getValue().length == 1)
						{
							// The tag's value will be 1 if compressed
							if (parser.getValue()[0] == 1)
							{
								compressed = true;
							}
							else
							{
								compressed = false;
							}
						}
					}

					// stop once both tags were found or no TLVs remain
					if ((certBytes != null && compressed != null) ||
						(parser.getRemainder() == null) ||
						(parser.getRemainder().length <= 0))
					{
						break;
					}
					// otherwise check the next, unparsed TLV
					parser = new BerTlvParser(parser.getRemainder());
				}

				// check whether the certificate needs to be decompressed
				if ((compressed != null) && compressed)
				{
					// decompress the certificate bytes
					certBytes = ByteCodec.decompress(certBytes);
				}
			}
			catch (Exception e)
			{
				// Parse or decompression failures are swallowed here and reported as null, like an
				// absent certificate.
				return null;
			}
		}

		return certBytes;
	}

	/**
	 * Retrieve the facial image from a tag value
	 *
	 * @param tagValue  value to parse
	 * @return facialImage - the jpeg image bytes or null
	 */
	private byte[] extractFacialImage(byte[] tagValue)
	{
		byte[] facialImage = null;
		if ((tagValue != null) && (tagValue.length != 0))
		{
			try
			{
				BerTlvParser parser = new BerTlvParser(tagValue);

				// Only the first TLV's tag, masked to its low byte, is checked; the JPEG search
				// that follows runs over the whole input, not over this TLV's value.
				int tag = parser.getTag() & 0xff;
				if (tag == 0xbc)
				{
					SdkLog.debug("VirtualSmartCard",
						"Found Facial Image in Smart Credential");
					facialImage = extractJpegImage(tagValue);
				}
			}
			catch (Exception e)
			{
				// ignore this, which will lead to a null value return.
			}
		}

		return facialImage;
	}

	/**
	 * Find 'FF D8' in the facial image data to determine the jpeg start and
	 * substring around image
	 *
	 * @param rawData containing a jpeg image wrapped in TLV encoding
	 * @return jpeg image bytes or null
	 */
	private byte[] extractJpegImage(byte[] rawData)
	{
		// Each byte becomes two hex characters, so a marker that starts on a byte boundary has an
		// even index.
		String p_HexString = IntegralToString.bytesToHexString(rawData, true);
		int k_Start = p_HexString.indexOf("FFD8");
		// Odd indexes are matches that straddle two bytes and are skipped, for example bytes 1F FD
		// 8A give "1FFD8A" with "FFD8" at index 1.
		while (k_Start > 0 && k_Start % 2 != 0)
		{
			k_Start = p_HexString.indexOf("FFD8", k_Start + 1);
		}
		if (k_Start == -1)
		{
			return null;
		}
		// The last four hex characters, that is the final two bytes of the input, are cut off the
		// image.
		String jpegString = p_HexString.substring(k_Start,
			p_HexString.length() - 4);
		return IntegralToString.hexStringToByteArray(jpegString);
	}


	/**
	 * Retrieve the certificate expiry date
	 *
	 * @param rawCertBytes DER-encoded certificate
	 * @return certificate expiry Date or null
	 */
	private Date getCertificateExpiry(byte[] rawCertBytes)
	{
		// Stays null for empty input or bytes that do not parse as an X.509 certificate, so
		// callers cannot tell the two apart.
		Date certExpiryDate = null;

		// make sure we have certificate bits to parse
		if (rawCertBytes != null && rawCertBytes.length != 0)
		{
			try
			{
				// create the certificate factory and obtain the X509Certificate
				// from the raw bits
				CertificateFactory cf =
					CertificateFactory.getInstance("X.509");
				InputStream in = new ByteArrayInputStream(rawCertBytes);
				X509Certificate cert =
					(X509Certificate) cf.generateCertificate(in);

				// retrieve the certificate expiry date
				certExpiryDate = cert.getNotAfter();
			}
			catch (CertificateException e)
			{
				// log the failure and return null
				SdkLog.error("VirtualSmartCard", "Error retrieving certificate expiry date.", e);
			}
		}

		return certExpiryDate;
	}

	/**
	 * Store some of the certificate bytes so we don't need to keep requesting
	 * them for cert expiry lookups.
	 *
	 * @param card the smartcard json data
	 */
	private void loadCertificates(JSONObject card)
	{
		try
		{
			//  parse the smart credential states so we can persist data as
			// needed
			if (card != null && card.has("dataContainerManager"))
			{
				// Here card is the applet state passed by refreshState, not the whole card
				// document.
				JSONObject dataManager =
					card.getJSONObject("dataContainerManager");
				if (dataManager.has("containers"))
				{
					JSONArray dataArray = dataManager.getJSONArray("containers");

					// iterate the smart credential data containers looking for certs we need
					for (int i = 0; i < dataArray.length(); i++)
					{
						// get the tag for this container
						JSONObject data = dataArray.getJSONObject(i);
						byte[] certTag = ByteCodec.jsonArrayToBytes(data.getJSONArray("t"));

						// if we need this cert for Cert Expiry lookups, then
						// collect them.
						if (Arrays.equals(certTag, dataTags.get(0)))
						{
							String dataHandle = data.getString("h");
							pivAuthCert = extractCertificateBytes(
								this.dataManager.getData(dataHandle));
							certificates.add(pivAuthCert);
						}
						if (Arrays.equals(certTag, dataTags.get(1)))
						{
							String dataHandle = data.getString("h");
							digitalSignCert = extractCertificateBytes(
								this.dataManager.getData(dataHandle));
							certificates.add(digitalSignCert);
						}
						if (Arrays.equals(certTag, dataTags.get(2)))
						{
							String dataHandle = data.getString("h");
							keyMgmtCert = extractCertificateBytes(
								this.dataManager.getData(dataHandle));
							certificates.add(keyMgmtCert);
						}
						if (Arrays.equals(certTag, dataTags.get(3)))
						{
							String dataHandle = data.getString("h");
							cardAuthCert = extractCertificateBytes(
								this.dataManager.getData(dataHandle));
							certificates.add(cardAuthCert);
						}
						if (Arrays.equals(certTag, dataTags.get(4)))
						{
							String dataHandle = data.getString("h");
							// The facial image is cached but not added to certificates, so it
							// never takes part in expiry calculations.
							facialImage = extractFacialImage(
								this.dataManager.getData(dataHandle));
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			// ignore this, which is ok
			SdkLog.error("VirtualSmartCard", "JSON error retrieving certificate: ", e);
		}
	}

	/**
	 * Runs only when at least one certificate container was found. It then always appends exactly
	 * four entries in a fixed order, null for any certificate that is missing or does not parse.
	 */
	private void computeExpiryDates() {
		if (certificates.isEmpty()) return;
		// initialize all of the expiry date related fields
		pivAuthExpiry = getCertificateExpiry(pivAuthCert);
		expiryDates.add(pivAuthExpiry);
		digitalSignExpiry = getCertificateExpiry(digitalSignCert);
		expiryDates.add(digitalSignExpiry);
		keyMgmtExpiry = getCertificateExpiry(keyMgmtCert);
		expiryDates.add(keyMgmtExpiry);
		cardAuthExpiry = getCertificateExpiry(cardAuthCert);
		expiryDates.add(cardAuthExpiry);
	}

	// parses the state once and caches the results until the state is saved again
	private synchronized void refreshState() {
		// Resets every cached field first, so data from a state that was saved earlier never leaks
		// into this parse.
		if (loaded) return;
		// pin rules default
		pinRules = null;

		// pin attempts remaining default.
		pinAttemptsRemaining = 0;

		unblockSupported = false;

		// activation status default
		activationStatus = SmartCredentialActivationStatus.UNKNOWN;

		pivAuthCert = null;
		pivAuthExpiry = null;
		digitalSignCert = null;
		digitalSignExpiry = null;
		keyMgmtCert = null;
		keyMgmtExpiry = null;
		cardAuthCert = null;
		facialImage = null;
		cardAuthExpiry = null;

		certificates = new ArrayList<byte[]>();
		expiryDates = new ArrayList<Date>();

		fipsMode = false;

		// set defaults if we can't retrieve them
		try
		{
			JSONObject jCard = new JSONObject(getStateJson());
			JSONObject secureChannelState = null;

			if (jCard.has("secureChannelState"))
			{
				secureChannelState = jCard.getJSONObject("secureChannelState");
			}

			if (secureChannelState == null)
			{
				// default is not-activated.
				activationStatus = SmartCredentialActivationStatus.NOT_ACTIVATED;
				// This return and the one below leave loaded false, so every later getter parses
				// the state again until a full parse finishes.
				return;
			}

			int keyVersion = 0;

			if (secureChannelState.has("keyVersion"))
			{
				keyVersion = secureChannelState.getInt("keyVersion");
			}

			// Only key version 3 counts as an open secure channel; a missing "keyVersion" reads as
			// 0 and so as closed.
			boolean secureChannelClosed = (keyVersion != 3);

			// get applet data
			JSONObject appletState = findAppletState(jCard);

			if (appletState == null)
			{
				// Without a matching applet state the secure channel flag alone decides: closed
				// gives NOT_ACTIVATED and open gives PARTIALLY_ACTIVATED.
				if (secureChannelClosed) {
					// default is not-activated.
					activationStatus = SmartCredentialActivationStatus.NOT_ACTIVATED;
				} else {
					// default is partially-activated.
					activationStatus = SmartCredentialActivationStatus.PARTIALLY_ACTIVATED;
				}
				return;
			}

			// particulars
			activationStatus = resolveActivationStatus(appletState, secureChannelClosed);

			// unblock support
			unblockSupported = isUnblockSupported(appletState);

			// reset attempts, from pin manager
			pinAttemptsRemaining = getPinAttemptsRemainingFrom(appletState);

			pinRules = parsePinRules(appletState);

			loadCertificates(appletState);

			fipsMode = isFipsRequired(appletState);
			// Must come after loadCertificates, since it reads the certificate fields and list
			// that loadCertificates fills.
			computeExpiryDates();
		}
		catch (JSONException e)
		{
			// ignore, and defaults are considered.
		}
		// A JSONException still reaches this line, so a parse failure caches whatever defaults and
		// partial results were set before it.
		loaded = true;
	}

	private void initState()
	{
		// When the device key cannot be obtained, the file is not read at all and the code below
		// creates a fresh card state.
		SecretKey mySecretKey = null;
		try
		{
			com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager.setContext(context);
			com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager keyProvider = com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager.getInstance();
			mySecretKey = keyProvider.getSecretKey();
		}
		catch (Exception e)
		{
			mySecretKey = null;
			SdkLog.error("VirtualSmartCard", "VirtualSmartCard key management failure: " + e.getMessage());
		}

		JSONObject rawJson = null;
		if (mySecretKey != null) {
			try {
				rawJson = FileReEncryptor.readJson(this.context, this.fileName, mySecretKey);
			} catch (FileNotFoundException e) {
				// A missing file is the normal first-run case; stateJson stays null and a new
				// state is created below.
				SdkLog.debug("VirtualSmartCard", "Virtual Smart Card data file not found. Creating a new one.");
			} catch (Exception e) {
				SdkLog.error("VirtualSmartCard", "Problem reading Virtual Smart Card data file: " + e.getMessage() + " gonna retry with re-encryption");
				// Any other read failure triggers one re-encryption of the file and one more read;
				// if that read also fails, the card starts fresh.
				boolean saveResult = FileReEncryptor.reEncrypt(this.context, this.fileName, mySecretKey, true);
				SdkLog.error("VirtualSmartCard", "ReEncryption success:" + saveResult + " for file:" + this.fileName);
				try {
					rawJson = FileReEncryptor.readJson(this.context, this.fileName, mySecretKey);
				} catch (Exception e1) {
					e1.printStackTrace();
					SdkLog.error("VirtualSmartCard", "Problem reading Virtual Smart Card data file: " + e1.getMessage());
				}
			}
		}

		if (rawJson != null)
		{
			// Must run before saveState below, because buildStateJson serializes the managers and
			// would otherwise write them empty.
			loadNativeState(rawJson.optJSONObject("native"));

			JSONObject jsStates = rawJson.optJSONObject("javascript");
			if (jsStates != null)
			{
				if (!jsStates.has("cplcData"))
				{
					try
					{
						jsStates.put("cplcData",
							new JSONArray(ByteCodec.toJsonArrayValues(generateCplcData())));
						// saveState sets stateJson, so the empty-state check below is skipped
						// after a successful save.
						saveState(jsStates.toString());
					}
					catch (JSONException e)
					{
						SdkLog.error("VirtualSmartCard",
							"Unable to set CPLC data for pre-existing " +
							"Virtual Smart Card: " + e.toString());
					}
				}
				else
				{
					this.stateJson = jsStates.toString();
				}
			}
		}

		// Reached for a new card, an unreadable file or a document without a javascript part; the
		// saved state then holds only the generated CPLC data.
		if ((this.stateJson == null) || (this.stateJson.length() == 0))
		{
			JSONObject newStates = new JSONObject();
			try
			{
				newStates.put("cplcData",
					new JSONArray(ByteCodec.toJsonArrayValues(generateCplcData())));
				saveState(newStates.toString());
			}
			catch (JSONException e)
			{
				SdkLog.error("VirtualSmartCard",
					"Unable to create a new Virtual Smart Card with CPLC " +
						"data: " + e.toString());
			}
		}
	}


	/**
	 * Same steps as the tail of initState but for an in-memory document; a null argument, or one
	 * without "javascript", results in a new state with only CPLC data.
	 */
	private void loadState(JSONObject jsonObject)
	{
		if (jsonObject != null)
		{
			SdkLog.debug("VirtualSmartCard",
				"Loading existing smart credential state.");
			loadNativeState(jsonObject.optJSONObject("native"));

			JSONObject jsStates = jsonObject.optJSONObject("javascript");
			if (jsStates != null)
			{
				if (!jsStates.has("cplcData"))
				{
					try
					{
						jsStates.put("cplcData",
							new JSONArray(ByteCodec.toJsonArrayValues(generateCplcData())));
						saveState(jsStates.toString());
					}
					catch (JSONException e)
					{
						SdkLog.error("VirtualSmartCard",
							"Unable to set CPLC data for pre-existing " +
								"Virtual Smart Card: " + e.toString());
					}
				}
				else
				{
					this.stateJson = jsStates.toString();
				}
			}
		}

		if ((this.stateJson == null) || (this.stateJson.length() == 0))
		{
			JSONObject newStates = new JSONObject();
			try
			{
				newStates.put("cplcData",
					new JSONArray(ByteCodec.toJsonArrayValues(generateCplcData())));
				saveState(newStates.toString());
			}
			catch (JSONException e)
			{
				SdkLog.error("VirtualSmartCard",
					"Unable to create a new Virtual Smart Card with CPLC " +
						"data: " + e.toString());
			}
		}
	}

	/**
	 * A missing section leaves that manager as the constructor built it.
	 */
	private void loadNativeState(JSONObject nativeState)
	{
		if (nativeState == null)
		{
			return;
		}
		JSONObject keyManager = nativeState.optJSONObject("keyManager");
		if (keyManager != null)
		{
			this.keyManager.fromJson(keyManager);
		}

		JSONObject dataManager = nativeState.optJSONObject("dataManager");
		if (dataManager != null)
		{
			this.dataManager.fromJson(dataManager);
		}
	}

	private byte[] generateCplcData()
	{
		SdkLog.debug("VirtualSmartCard", "Generating new CPLC data.");
		// 42 bytes; bytes 4 to 9 and 18 to 41 are never written and stay zero.
		byte[] cplcData = new byte[42];

		/* IC Fabricator Field */
		cplcData[0] = (byte) 0xff;
		cplcData[1] = 0x01;

		/* IC Type Field */
		fillRandom(cplcData, 2, 2);

		/* IC Manufacturing Date Field */
		// retry until the year digit is below 10 and the day of the year
		// lies between 1 and 365
		while (true)
		{
			fillRandom(cplcData, 10, 2);
			// Clearing the value 12 (bits 2 and 3) keeps the low nibble at 3 or less, so the
			// hundreds digit of the day is 0 to 3.
			cplcData[10] &= ~12; // zero out bits 2 and 3
			int yearOffset = (cplcData[10] & 0xf0) >> 4; // retrieve the year offset
			if (yearOffset >= 10)
			{
				continue;
			}

			// The day offset is the day of the year
			int dayHundreds = cplcData[10] & 0xf;
			int dayTens = (cplcData[11] & 0xf0) >> 4;
			int dayUnits = cplcData[11] & 0xf;
			if (dayTens < 10 && dayUnits < 10)
			{
				// Example: bytes 52 47 give year digit 5 and day 247, which is accepted; bytes 37
				// 70 become 33 70 after masking, giving day 370, which is rejected and redrawn.
				int dayOffset = dayHundreds * 100 + dayTens * 10 + dayUnits;
				if (dayOffset >= 1 && dayOffset <= 365)
				{
					// random bytes following the date
					fillRandom(cplcData, 12, 6);
					return cplcData;
				}
			}
		}
	}

	/**
	 * Writes count random bytes at offset; offset plus count must fit inside block, or arraycopy
	 * throws.
	 */
	public void fillRandom(byte[] block, int offset, int count)
	{
		byte[] value = new byte[count];
		random.nextBytes(value);
		System.arraycopy(value, 0, block, offset, count);
	}

	public String putKeyJson(String alg, int keySizeBytes, JSONArray opArray)
	{
		return keyManager.importKeyPair(alg, keySizeBytes, opArray);
	}

	public String putKeyBytes(String alg, int keySizeBytes, byte[] bytes)
	{
		return keyManager.generateKeyPair(alg, keySizeBytes, bytes);
	}

	public String putKeyRaw(byte[] raw)
	{
		return keyManager.storeSymmetricKey(raw);
	}

	public boolean hasPrivateKey(String keyId)
	{
		// Despite its name, this is JsBridge.removeSymmetricKey's removal step.
		return keyManager.removeSymmetricKey(keyId);
	}

	public boolean hasKey(String keyId)
	{
		// Despite its name, this is JsBridge.removeKeyPair's removal step.
		return keyManager.removeKeyPair(keyId);
	}

	public PublicKey getPublicKey(String keyId)
	{
		return keyManager.getPublicKey(keyId);
	}

	public byte[] hmacData(String keyId, String alg, byte[] data, byte[] iv)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.hmacData()");
		return keyManager.hmacData(keyId, alg, data, iv);
	}

	public byte[] encryptData(String keyId, String alg, byte[] data)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.encryptData()");
		return keyManager.encryptData(keyId, alg, data);
	}

	public byte[] encryptDataIv(String keyId, String alg, byte[] data,
		byte[] iv)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.encryptDataIv()");
		return keyManager.encryptDataIv(keyId, alg, data, iv);
	}

	public byte[] decryptData(String keyId, String alg, byte[] data)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.decryptData()");
		return keyManager.decryptData(keyId, alg, data);
	}

	public byte[] decryptDataIv(String keyId, String alg, byte[] data,
		byte[] iv)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.decryptDataIv()");
		return keyManager.decryptDataIv(keyId, alg, data, iv);
	}

	public byte[] cmacData(String keyId, String alg, byte[] data, byte[] iv)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.cmacData()");
		return keyManager.cmacData(keyId, alg, data, iv);
	}

	public byte[] mac3Ot3TDES(String keyId, byte[] data)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.mac3Ot3TDES()");
		return keyManager.desedeCbcMac(keyId, data);
	}

	public byte[] mac3Ot3DESRetail(String keyId, byte[] data, byte[] iv)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.mac3Ot3DESRetail()");
		return keyManager.retailMac(keyId, data, iv);
	}

	public byte[] getData(String dataId)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.getData()");
		return dataManager.getData(dataId);
	}

	public String putData(byte[] data)
	{
		SdkLog.debug("VirtualSmartCard", "VirtualSmartCard.putData()");
		return dataManager.putData(data);
	}

	public boolean removeData(String dataId)
	{
		SdkLog.debug("VirtualSmartCard",
			"VirtualSmartCard.removeData()");
		return dataManager.removeData(dataId);
	}

	public String getStateJson()
	{
		return stateJson;
	}

	/**
	 * A null argument is ignored. The new text replaces stateJson before the write, and the cache
	 * is marked stale only after the write succeeds.
	 */
	public synchronized void saveState(String stateJson)
	{
		if (stateJson != null)
		{
			this.stateJson = stateJson;
			String jsonRep = buildStateJson(this.stateJson);
			if (jsonRep != null)
			{
				try
				{
					com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager.setContext(context);
					com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager keyProvider = com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager.getInstance();
					// The file holds both the managers' current JSON and the given state, so key
					// or data changes are written to disk only by a saveState call.
					FileReEncryptor.writeJson(context, fileName,
						keyProvider.getSecretKey(), jsonRep);
					loaded = false;
				}
				catch (Exception e)
				{
					SdkLog.error("VirtualSmartCard",
						"VirtualSmartCard key management failure on saveState: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Same layout as buildStateJson but built from the current stateJson; a null state is appended
	 * as the text "null".
	 */
	public String toJsonString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{")
			.append("\"").append("native").append("\"").append(":")
			.append("{")
			.append("\"").append("keyManager").append("\"").append(":")
			.append(keyManager.toJson()).append(",")
			.append("\"").append("dataManager").append("\"").append(":")
			.append(dataManager.toJson()).append("}")
			.append(",")
			.append("\"").append("javascript").append("\"").append(":")
			.append(stateJson).append("}");

		return sb.toString();
	}

	/**
	 * Builds the text by concatenation, so it is valid JSON only when each manager's toJson output
	 * and jsonStates are valid JSON themselves.
	 */
	public String buildStateJson(String jsonStates)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{")
			.append("\"").append("native").append("\"").append(":")
			.append("{")
			.append("\"").append("keyManager").append("\"").append(":")
			.append(keyManager.toJson()).append(",")
			.append("\"").append("dataManager").append("\"").append(":")
			.append(dataManager.toJson()).append("}")
			.append(",")
			.append("\"").append("javascript").append("\"").append(":")
			.append(jsonStates).append("}");

		return sb.toString();
	}

	/**
	 * Parses stateJson on every call instead of reading the cache; a missing "cplcData" array
	 * gives null.
	 */
	public synchronized byte[] getCplcData()
	{
		try
		{
			JSONObject jCard = new JSONObject(getStateJson());
			JSONArray jCplcData = jCard.getJSONArray("cplcData");
			return ByteCodec.jsonStringToBytes(jCplcData.toString());
		}
		catch (JSONException e)
		{
			SdkLog.error("VirtualSmartCard",
				"JSON error retrieving CPLC data: "+ e.getMessage());
		}
		return null;
	}

	/**
	 * certType is a raw index into dataTags, 0 to 4, and this parses the state on every call
	 * instead of using the cached certificates.
	 */
	public byte[] getCertificateBytes(int certType) {
		try
		{
			// get keystore data.
			JSONObject jCard = new JSONObject(getStateJson());
			JSONObject appletState = findAppletState(jCard);

			if (appletState == null)
			{
				return null;
			}

			return findCertificate(appletState, certType);

		}
		catch (JSONException e)
		{
			// ignore this, which will lead to a null value return.

			return null;
		}
	}

	/**
	 * Served from the fields cached by refreshState; ENCRYPT maps to the key management
	 * certificate, and other types return null.
	 */
	public byte[] getCertificate(PIVKeyAndCertType certType)
	{
		refreshState();
		switch (certType) {
		case PIV_AUTH:
			return pivAuthCert;
		case DIGITAL_SIGN:
			return digitalSignCert;
		case CARD_AUTH:
			return cardAuthCert;
		case ENCRYPT:
			return keyMgmtCert;
		default:
			return null;
		}
	}

	/**
	 * position must be 0 to 3 for keyReferenceIds.get, which throws outside that range. The first
	 * container whose "r" matches wins, and a container without "h" passes an empty handle to the
	 * key manager.
	 */
	public PrivateKey getPrivateKey(int position)
	{
		try
		{
			int keyRef = keyReferenceIds.get(position);
			// get keystore data.
			JSONObject jCard = new JSONObject(getStateJson());
			JSONObject appletState = findAppletState(jCard);
			JSONArray containers = getKeyContainers(appletState);
			if (containers == null)
			{
				return null;
			}

			for (int i = 0; i < containers.length(); i++)
			{
				JSONObject keyContainer = containers.getJSONObject(i);

				if (keyContainer.getInt("r") == keyRef)
				{
					String keyHandle = keyContainer.optString("h", "");

					PrivateKey privateKey = keyManager.getPrivateKey(keyHandle);

					return privateKey;
				}
			}
		}
		catch (JSONException e)
		{
			// ignore this, which will lead to a null value return.
		}
		return null;
	}


	public List<byte[]> getRetiredCertTags() {
		List<byte[]> certTags = new ArrayList<byte[]>();

		// Gives 20 tags whose last byte runs from 13 to 32.
		for(int i=13; i <= 32; i++) {
			byte[] certTag = new byte[] {0x5F, (byte) 0xC1, (byte)i};
			certTags.add(certTag);
		}

		return certTags;
	}

	public List<byte[]> getRetiredKeyEncodings() {
		List<byte[]> keys = new ArrayList<byte[]>();
		try
		{
			// get all the keys from all containers.
			JSONObject jCard = new JSONObject(getStateJson());
			JSONObject appletState = findAppletState(jCard);
			JSONArray containers = getKeyContainers(appletState);

			if(containers!=null){
				for (int i = 0; i < containers.length(); i++)
				{
					JSONObject keyContainer = containers.getJSONObject(i);

					int containerRef = keyContainer.getInt("r");
					// Checks the 20 references from 0x82 to 0x95; at most one can match a
					// container, so each container adds at most one key.
					for(int c = 0x82; c <=(0x82 + 19); c++){
						if(containerRef == c){
							String keyHandle = keyContainer.optString("h", "");
							if(keyManager.getPrivateKey(keyHandle)!=null){
								keys.add(keyManager.getPrivateKey(keyHandle).getEncoded());
							}
						}
					}
				}
			}

		}
		catch (JSONException e)
		{
			// ignore
		}
		return keys;
	}


	/**
	 * Returns null when there is no applet state or no "dataContainerManager", and a possibly
	 * empty list otherwise. Certificates appear in data container order and failed extractions are
	 * dropped.
	 */
	public List<byte[]> getRetiredCertificates() {
		List<byte[]> baCerts = new ArrayList<byte[]>();

		try
		{
				// get keystore data.
				JSONObject jCard = new JSONObject(getStateJson());
				JSONObject appletState = findAppletState(jCard);

				if (appletState == null || !appletState.has("dataContainerManager"))
				{
					return null;
				}
				JSONObject dataManager = appletState.getJSONObject("dataContainerManager");
				if (dataManager.has("containers"))
				{
					JSONArray dataArray = dataManager.getJSONArray("containers");
					List<byte[]> certTags = getRetiredCertTags();
					if(!certTags.isEmpty()){
						for (int i = 0; i < dataArray.length(); i++)
						{
							JSONObject data = dataArray.getJSONObject(i);
							byte[] certTag = ByteCodec.jsonArrayToBytes(data.getJSONArray("t"));
							for (byte[] tag: certTags)
								if (Arrays.equals(certTag, tag))
								{
									String dataHandle = data.getString("h");
									byte[] baCert = extractCertificateBytes(this.dataManager.getData(dataHandle));
									if(baCert!=null){
										baCerts.add(baCert);
									}
								}
						}
					}
				}
			}
			catch (JSONException e)
			{
				Log.e("SmartCredentialSDK", "JSON error retrieving certificate: ", e);
			}

		return baCerts;
	}

	/**
	 * Each type that is found maps to a one-entry map from its certificate list to its key list;
	 * types with nothing found are left out, not mapped to empty lists. For retired items only the
	 * two list sizes are compared, and each list keeps the order of its own container array.
	 */
	public Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> getPivKeysAndCerts(List<PIVKeyAndCertType> keyAndCerts) {

		Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> jsonPivKeysAndCerts= new HashMap<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>>();

		for(PIVKeyAndCertType certType : keyAndCerts){
			Map<List<byte[]>, List<byte[]>> keysAndCerts = new HashMap<List<byte[]>, List<byte[]>>();
			List<byte[]> certList=null;
			List<byte[]> keyList=null;

			if(certType.equals(PIVKeyAndCertType.RETIRED_CERTS)){
				if((certList= getRetiredCertificates()) == null || certList.isEmpty()){
					Log.i("SmartCredentialSDK","Retired Certs Not Found");
					continue;
				}else{
					if((keyList = getRetiredKeyEncodings()).isEmpty() || (keyList.size() != certList.size())){
						Log.e("SmartCredentialSDK","The number of retired certs and keys does not match");
						continue;
					}
				}
			}
			else{
				// The same type code indexes both dataTags and keyReferenceIds, so a code from 0
				// to 3 pairs a certificate with its matching key reference.
				byte[] cert = this.getCertificateBytes(certType.getTypeCode());
				PrivateKey pk = this.getPrivateKey(certType.getTypeCode());

				if(cert!=null && pk!=null){
					keyList = Arrays.asList(pk.getEncoded());
					certList = Arrays.asList(cert);
				}else{
					continue;
				}
			}

			keysAndCerts.put(certList,  keyList);
			jsonPivKeysAndCerts.put(certType, keysAndCerts);
		}
		return jsonPivKeysAndCerts;
	}

	/**
	 * Returns text forms of the key reference and data tag for the four main certificate types,
	 * and null for any other type.
	 */
	public HashMap<String, String> getKeyReferences(PIVKeyAndCertType certType) {
		HashMap<String,String> keyRef = new HashMap<String, String>();
		String keyRefValue;
		String dataTagValue;
		switch (certType) {
		case PIV_AUTH:
			keyRefValue="0x9a";
			dataTagValue="[0x5f, 0xc1, 0x05]";
			break;
		case DIGITAL_SIGN:
			keyRefValue="0x9c";
			dataTagValue="[0x5f, 0xc1, 0x0A]";
			break;
		case CARD_AUTH:
			keyRefValue="0x9e";
			dataTagValue="[0x5f, 0xc1, 0x01]";
			break;
		case ENCRYPT:
			keyRefValue="0x9d";
			dataTagValue="[0x5f, 0xc1, 0x0B]";
			break;
		default:
			return null;
		}
		keyRef.put("keyReference", keyRefValue);
		keyRef.put("dataTag", dataTagValue);
		return keyRef;
	}

	/**
	 * Get certificate expiry dates
	 * @return Map with certificate names as key and expiry dates as values
	 */
	public Map<String, Date> getCertificateExpiries()
	{
		refreshState();
		// Insertion order is kept, so entries always come out as PIV auth, digital sign, key
		// management, card auth, with null values for missing dates.
		LinkedHashMap<String, Date> certExpiryMap = new LinkedHashMap<String, Date>();

		// map the certificates expirations, by cert specifics
		certExpiryMap.put("PIV Authentication", getPivAuthExpiry());
		certExpiryMap.put("Digital Signature", getDigitalSignExpiry());
		certExpiryMap.put("Key Management", getKeyMgmtExpiry());
		certExpiryMap.put("Card Authentication", getCardAuthExpiry());

		return certExpiryMap;
	}


	public byte[] getFacialImage() {
		return facialImage;
	}

	/**
	 * Get the certificate that expires first
	 * @return expiry date or null if no certificates
	 */
	public Date getEarliestExpiry() {
		// Removing nulls changes the cached list in place; the list is rebuilt on the next refresh
		// after a save.
		refreshState();
		// remove null values since they don't follow Collections.min() properly
		if (expiryDates != null)
		{
			expiryDates.removeAll(Collections.singleton(null));
			if (!expiryDates.isEmpty())
			{
				return Collections.min(expiryDates);
			}
		}
		return null;
	}

	/**
	 * Get the certificate that expires last
	 * @return expiry date or null if no certificates
	 */
	public Date getMostRecentCertificateExpiryDate() {
		// Same null removal as getEarliestExpiry, then takes the latest date.
		refreshState();
		if (expiryDates != null)
		{
			expiryDates.removeAll(Collections.singleton(null));
			if (!expiryDates.isEmpty())
			{
				return Collections.max(expiryDates);
			}
		}
		return null;
	}

	/**
	 * The card's serial number: the card-unique part of its CPLC data (IC fabrication date, IC
	 * serial number and batch, bytes 10 to 17).
	 */
	public byte[] getSerialNumberBytes() {
		try
		{
			JSONArray cplc = new JSONObject(stateJson).getJSONArray("cplcData");
			// Reads the CPLC array from stateJson on every call; copyOfRange throws when the array
			// has fewer than 18 bytes.
			return Arrays.copyOfRange(ByteCodec.jsonArrayToBytes(cplc), 10, 18);
		}
		catch (JSONException e)
		{
			SdkLog.error("VirtualSmartCard", "JSON error reading the CPLC data: ", e);
			return null;
		}
	}

public byte[] getPivAuthCertificate() {
	refreshState();
	return pivAuthCert;
}

public synchronized SmartCredentialActivationStatus getActivationStatus() {
	refreshState();
	return activationStatus;
}

public Date getCardAuthExpiry() {
	refreshState();
	return cardAuthExpiry;
}

public Date getDigitalSignExpiry() {
	refreshState();
	return digitalSignExpiry;
}

public Date getKeyMgmtExpiry() {
	refreshState();
	return keyMgmtExpiry;
}

public synchronized boolean isUnblockSupportedState() {
	refreshState();
	return unblockSupported;
}

public SmartCredentialPinRules getPinRules() {
	refreshState();
	return pinRules;
}

public Date getPivAuthExpiry() {
	refreshState();
	return pivAuthExpiry;
}

public synchronized boolean isFipsMode() {
	refreshState();
	return fipsMode;
}

/**
 * Reads the PIN straight from stateJson instead of the cache. Any missing "pinManager",
 * "applicationPIN" or "pin" throws JSONException, and the method returns null.
 */
public synchronized String getApplicationPin() {
	try
	{
		JSONObject jCard = new JSONObject(getStateJson());
		JSONArray appletArray = jCard.optJSONArray("appletStates");
		if (appletArray == null)
		{
			return null;
		}
		for (int i = 0; i < appletArray.length(); i++)
		{
			JSONObject appletState = appletArray.getJSONObject(i);
			byte[] aid = ByteCodec.jsonStringToBytes(appletState.getJSONArray("aid")
							.toString());
			if (!Arrays.equals(aid, appletAid))
			{
				continue;
			}

			JSONObject pinManager = appletState.getJSONObject("pinManager");
			if (pinManager != null)
			{
				JSONObject applicationPin = pinManager
					.getJSONObject("applicationPIN");

				if (applicationPin != null)
				{
					JSONArray pin = applicationPin
						.getJSONArray("pin");
					if (pin == null)
					{
						continue;
					}
					byte[] sPinBytes = ByteCodec.jsonStringToBytes(pin.toString());
					// the PIN ends at the first 0xFF padding byte
					int pinlength = 0;
					for (int j = 0; j < sPinBytes.length; j++)
					{
						if (sPinBytes[j] != -1)
						{
							pinlength++;
						}
						else
						{
							break;
						}
					}
					// Example: bytes 31 32 33 34 FF FF give length 4 and the text "1234"; the
					// bytes are decoded with the platform default charset.
					return new String(sPinBytes, 0, pinlength);
				}
			}
		}
		SdkLog.error("VirtualSmartCard",
			"getApplicationPin() was called on an invalid card.");
	}
	catch (JSONException e)
	{
		SdkLog.error("VirtualSmartCard",
			"JSON Error trying to retrieve the application PIN.", e);
	}
	return null;
}

/**
 * Returns 0 when the state has no secure channel or no matching applet, and -1 when the applet has
 * no readable retry count.
 */
public synchronized int getPinAttemptsRemaining() {
	refreshState();
	return pinAttemptsRemaining;
}


}
