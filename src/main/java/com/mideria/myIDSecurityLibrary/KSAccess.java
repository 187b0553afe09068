/*
 * Keeps a device's credential state: certificates and private keys in the Android KeyStore, plus
 * PIN hashes, IDs, a PIN retry counter and per-identity data in one shared-preferences file. Key
 * material is stored under random UUID aliases, and a serialized map from identity name to
 * container name to UUID records who owns each alias. Every read or write reloads the KeyStore or
 * preferences rather than caching them. The caller changes the map returned by getIdentitiesMap,
 * then writes it back with setIdentitiesMap. Hashes are salted with the unique ID, so changing
 * that ID invalidates the stored PIN and retry-count hashes.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class KSAccess
{  
	//Shared Prefs Variables
	private static final String SHAREDPREFSFILE = "secsettings";
	/**
	 * Keys into the shared-preferences file; values for absent keys read back as null.
	 */
	private static final String CARRIER_PRIVATE_KEY = "carrierPrivateKey";
	private static final String PIN = "PrivateKeyAccess";
	private static final String UNIQUE_ID = "uniqueID";
	private static final String IA_UNIQUE_ID = "IdentityAgentuniqueID";
	private static final String SOPIN = "SecurityKeyAccess";
	private static final String PIN_RETRY_COUNT = "PinRetryCount";
	private static final String CARD_LAYOUT_DATA = "CARD_LAYOUT_DATA";
	private static final String ALL_BADGES = "AllBadges";
	private static final String IDENTITIES_MAP_IDENTIFIER = "IDENTITIES_MAP";
	private static final String CERTIFICATE_MAP = "CERTIFICATE_MAP";

	private static final String ANDROIDKEYSTORE = "AndroidKeyStore";
	private final static int DEFAULT_PIN_RETRY_COUNT = 5;
	
	/**
	 * Shared by all instances; when null, getSharedPreferences builds a context for another
	 * package instead.
	 */
	private static Context packageContext = null;

	/**
	 * Lazily built cache of the hashes of "0" through "5", used to turn the stored retry-count
	 * hash back into a number; set to null whenever the salt may have changed.
	 */
	private ArrayList<String> hashedPins = null;
	
	/**
	 * Innermost level of the persisted map, e.g. container name to KeyStore UUID, or ALL_BADGES to
	 * card layout text.
	 */
	private static class IdentityAttributes extends HashMap<String, String> {
		private static final long serialVersionUID = 6956147266622646554L;
	}

	/**
	 * Holds at most the two attribute maps under CARD_LAYOUT_DATA and CERTIFICATE_MAP; the getters
	 * create and insert an empty map when absent, so callers never see null.
	 */
	private static class Identity extends HashMap<String, IdentityAttributes> {
		private static final long serialVersionUID = -7901659932650183781L;
		
		public void addCardLayouts(IdentityAttributes cardLayouts) {
			this.put(CARD_LAYOUT_DATA, cardLayouts);
		}

		public void addCertificates(IdentityAttributes certificates) {
			this.put(CERTIFICATE_MAP, certificates);
		}

		public IdentityAttributes getCardLayouts() {
			IdentityAttributes cardLayouts = this.get(CARD_LAYOUT_DATA);
			if (cardLayouts == null) {
				cardLayouts = new IdentityAttributes();
				addCardLayouts(cardLayouts);
			}
			return cardLayouts;
		}

		public IdentityAttributes getCertificates() {
			IdentityAttributes certificates = this.get(CERTIFICATE_MAP);
			if (certificates == null) {
				certificates = new IdentityAttributes();
				addCertificates(certificates);
			}
			return certificates;
		}

		public void removeCardLayouts() {
			this.remove(CARD_LAYOUT_DATA);
		}
	}

	/**
	 * Top level of the persisted map, keyed by identity name; getIdentity inserts a new empty
	 * Identity for unknown names, so use hasIdentity to test without adding.
	 */
	private static class Identities extends HashMap<String, Identity> {
		private static final long serialVersionUID = -7301210172030320133L;
		
		public void addIdentity(String identityName, Identity identity) {
			this.put(identityName, identity);
		}

		public Identity getIdentity(String identityName) {
			Identity identity = this.get(identityName);
			if (identity == null) {
				identity = new Identity();
				addIdentity(identityName, identity);
			}
			return identity;
		}

		public boolean hasIdentity(String identityName) {
			Identity identity = this.get(identityName);
			if (identity == null) {
				return false;
			}
			return true;
		}

		public void removeIdentity(String identityName) {
			this.remove(identityName);
		}
	}

	private Context context = null;
	
	public KSAccess(Context ctx)
	{
		context = ctx;
	}
	
	public static class CardDataAndIdentityArrays {
		public String[] identity;
		public String[] cardLayoutData;
	}
	
	public static class CardDataAndIdentity {
		public String identity;
		public String cardData;
	}
	
	public void clearAllCardLayoutData() {
		Identities identities = getIdentitiesMap();
		if (identities != null) {
			for (String identityName : identities.keySet()) {
				clearCardLayoutDataForIdentity(identityName);
			}
		}
	}

	/**
	 * Returns true when the identity is absent, since nothing needs clearing.
	 */
	public boolean clearCardLayoutDataForIdentity(String identityName) {
		Identities identities = getIdentitiesMap();
		if (identities.hasIdentity(identityName)) {
			Identity certs = identities.getIdentity(identityName);
			certs.removeCardLayouts();
			return setIdentitiesMap(identities);
		}
		return true;
	}

	/**
	 * Each KeyStore deletion failure is only logged and the loop goes on, so the identity is
	 * dropped from the map even if some aliases remain in the KeyStore.
	 */
	public boolean clearEntry(String identityName) {
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance(ANDROIDKEYSTORE);
			ks.load(null);
		} catch (Exception e) {
			logError("Failed to load KeyStore: " + e.toString());
			return false;
		}
		Identities identities = getIdentitiesMap();
		Identity certs = identities.getIdentity(identityName);
		HashMap<String, String> certificateMap = certs.getCertificates();
		for (Map.Entry<String, String> entry : certificateMap.entrySet()) {
			try {
				ks.deleteEntry(entry.getValue()); // Delete key
			} catch (Exception e) {
				logError("Failed to delete keystore entry: " + e.toString());
			}
		}
		identities.removeIdentity(identityName);
		setIdentitiesMap(identities);
		return true;
	}

	/**
	 * Each identity's certificates are removed through clearEntry, which also removes the identity
	 * from the stored map.
	 */
	public void clearKnownCertificates() 
	{
		Identities identities = getIdentitiesMap();
		for (String identity : identities.keySet()) {
			deleteAllCertificatesForIdentity(identity);
		}
	}

	public boolean clearStore()
	{
		try
		{
			// Runs first because it needs the identities map, which is removed further down.
			clearKnownCertificates();
			stringToSharedPreferences(SOPIN, null);
			stringToSharedPreferences(PIN, null);
	    	// Goes through setUniqueID so the cached PIN-count hashes, salted with the old ID, are
	    	// dropped too.
	    	setUniqueID(null);
	    	stringToSharedPreferences(IA_UNIQUE_ID, null);
	    	stringToSharedPreferences(PIN_RETRY_COUNT, null);
	    	stringToSharedPreferences(IDENTITIES_MAP_IDENTIFIER, null);
	    	stringToSharedPreferences(CARRIER_PRIVATE_KEY, null);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public boolean deleteAllCertificatesForIdentity(String identityName) {
		return clearEntry(identityName);
	}

	/**
	 * The mapping is removed only after deleteEntry returns; if it throws, the catch leaves the
	 * map unchanged and returns false.
	 */
	public boolean deleteCertificate(String identityName, String containerName) {
		try {
			KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
			ks.load(null);
			Identities identities = getIdentitiesMap();
			if (identities != null) {
				Identity certs = identities.getIdentity(identityName);
				Map<String, String> certificateMap = certs.getCertificates();
				if (certificateMap != null) {
					String uuid = certificateMap.get(containerName);
					if (uuid != null) {
						ks = KeyStore.getInstance("AndroidKeyStore");
						ks.load(null);

						// Delete both the private and public key
						ks.deleteEntry(uuid);

						certificateMap.remove(containerName);
						setIdentitiesMap(identities);
						return true;
					}
				}
			}
		} catch (Exception e) {
			logError("Failed to delete. " + e.toString());
		}
		return false;
	}

	/**
	 * Only the first alias in the PKCS12 file is imported; its certificate is returned, or null if
	 * parsing, loading or storing fails.
	 */
	public X509Certificate doInstallCertificate(byte[] p12, String containerName,
			String password, String identityName) {
		InputStream stream = new ByteArrayInputStream(p12);
		char[] passwordArray = password.toCharArray();
		KeyStore pkcs12store;
		KeyStore.Entry entry = null;
		java.security.cert.X509Certificate validCertificate = null;
		try {
			pkcs12store = KeyStore.getInstance("PKCS12");
			pkcs12store.load(stream, passwordArray);
			stream.close();
			String alias = pkcs12store.aliases().nextElement();
			validCertificate = (java.security.cert.X509Certificate) pkcs12store.getCertificate(alias);	
			// A missing certificate makes this call throw, which the catch turns into a null
			// return.
			validCertificate.getSerialNumber();
			entry = pkcs12store.getEntry(alias, new KeyStore.PasswordProtection(passwordArray));
		} catch (Exception exception) {
			// Failures are shown to the user as a toast with the exception text rather than
			// logged.
			Toast.makeText(context, exception.toString(),
					Toast.LENGTH_SHORT).show();
			return null;
		}
		if (!installEntryFromP12(containerName, entry, identityName)) {
			return null;
		}
		return validCertificate;
	}

	/**
	 * Stores the entry under a fresh UUID, then maps containerName to that UUID; a second install
	 * with the same container name overwrites the mapping but leaves the older KeyStore entry in
	 * place.
	 */
	private boolean installEntryFromP12(String containerName,
			KeyStore.Entry entry, String identityName) {
		String uuid = UUID.randomUUID().toString();
		if (!setEntry(uuid, entry)) {
			return false;
		}
		Identities identities = getIdentitiesMap();
		Identity certs = identities.getIdentity(identityName);
		certs.getCertificates().put(containerName, uuid);
		setIdentitiesMap(identities);
		return true;
	}

	public boolean existsPassword(boolean SoPin)
	{
		return stringFromSharedPreferences(SoPin ? SOPIN : PIN) != null;
	}

	public List<String> getAllCardLayouts() {
		List<String> result = new ArrayList<String>();
		List<CardDataAndIdentity> allData = getCardLayoutsForAllIdentities();
		for (CardDataAndIdentity allDatum : allData) {
			result.add(allDatum.cardData);
		}
		return result;
	}

	/**
	 * Result is keyed by KeyStore UUID alias, not by container name; an alias with no certificate
	 * gets a null value.
	 */
	Map<String, Certificate> getAllKeyIDsAndCertData() {
		Map<String, Certificate> result = new HashMap<>();
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(ANDROIDKEYSTORE);
			ks.load(null);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		Identities identities = getIdentitiesMap();
		if (identities != null) {
			for (Identity certs : identities.values()) {
				
				for (Map.Entry<String, String> entry : certs.getCertificates().entrySet()) {
					
					String uuid = entry.getValue();
					if (uuid != null) {
						
						try {
							result.put(uuid, ks.getCertificate(uuid));
							
						} catch (KeyStoreException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		

		return result;
	}

	/**
	 * Returns "" for an unknown identity, but null for a known identity that has no layout data.
	 */
	public String getCardLayoutDataForIdentity(String identityName) {
		Identities identities = getIdentitiesMap();
		if (identities.hasIdentity(identityName)) {
			Identity certs = identities.getIdentity(identityName);
			return certs.getCardLayouts().get(ALL_BADGES);
		}
		return "";
	}

	public List<CardDataAndIdentity> getCardLayoutsForAllIdentities() {
		List<CardDataAndIdentity> result = new ArrayList<>();
		for (String identityName : getIdentitiesMap().keySet()) {
			String cardLayoutData = getCardLayoutDataForIdentity(identityName);
			// Identities with null or empty layout data are skipped.
			if (cardLayoutData != null && cardLayoutData.length() > 0) {
				CardDataAndIdentity data = new CardDataAndIdentity();
				data.cardData = cardLayoutData;
				data.identity = identityName;
				result.add(data);
			}
		}
		return result;
	}

	/**
	 * Example: for
	 * "<cardLayouts><cardLayout>A</cardLayout><cardLayout>B</cardLayout></cardLayouts>", the text
	 * from the first "<cardLayout>" up to "</cardLayouts>" splits into "<cardLayout>A" and
	 * "<cardLayout>B", and each gets its closing tag back. Data without both markers gives an
	 * empty list.
	 */
	public List<String> getCardLayoutsForIdentity(String identityName) {
		List<String> result = new ArrayList<String>();
		// getIdentity may add an empty identity here, but it is never written back.
		Identity certs = getIdentitiesMap().getIdentity(identityName);
		String data = certs.getCardLayouts().get(ALL_BADGES);
		int start = data == null ? -1 : data.indexOf("<cardLayout>");
		int end = start == -1 ? -1 : data.indexOf("</cardLayouts>", start);
		if (end != -1) {
			data = data.substring(start, end);
			String[] split = data.split("</cardLayout>");
			for (String s : split) {
				result.add(s + "</cardLayout>");
			}
		}
		return result;
	}

	public String getCarrierPrivateKey() {
		return stringFromSharedPreferences(CARRIER_PRIVATE_KEY);
	}

	public Certificate getCert(String uuid) {

		Certificate cert = null;
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(ANDROIDKEYSTORE);
			ks.load(null);
			cert = ks.getCertificate(uuid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cert;
	}

	/**
	 * allowedType is a bit mask of Credential.DesiredCredential values; it decides whether the
	 * first alias is skipped and whether only one certificate is returned.
	 */
	public Map<String, Certificate> getCerts(int allowedType) {
		Map<String, Certificate> results = new HashMap<String, Certificate>();
		KeyStore ks;
		try {
			boolean first = true;
			ks = KeyStore.getInstance(ANDROIDKEYSTORE);
			ks.load(null);
			
			// A store with exactly one entry is never restricted, so that single certificate is
			// still returned.
			int certCount = ks.size();
			boolean restrictChosenCertToFIPS = false;
			
			if ( (allowedType & (Credential.DesiredCredential.ENCRYPT_EMAIL.getValue() | Credential.DesiredCredential.ENCRYPT.getValue())) != 0) {
				restrictChosenCertToFIPS = true;
				
				// no restriction when all or time-valid certs are wanted, the type is ignored,
				// or there is only one cert
				if (   ((allowedType & (Credential.DesiredCredential.ALL.getValue() | Credential.DesiredCredential.VALID_TIME.getValue())) != 0) || 
					   ((allowedType & Credential.DesiredCredential.IGNORE_TYPE.getValue()) != 0)  ||  (certCount == 1) ) 
				{
							
					restrictChosenCertToFIPS = false;
									
				}
			}
			
			boolean onlyAddFirstApplicableCert = false;
			if ( (allowedType & (Credential.DesiredCredential.SIGN_EMAIL.getValue() | Credential.DesiredCredential.SIGN.getValue())) != 0 && (allowedType & Credential.DesiredCredential.IGNORE_TYPE.getValue()) == 0 )
			{
				//when looking for a signing cert only the first applicable one is returned
				onlyAddFirstApplicableCert = true;
			}
			
			// Example: with ENCRYPT alone and aliases a, b, c, the result is b and c; with SIGN
			// and without IGNORE_TYPE, only a is returned.
			Enumeration<String> e = ks.aliases();
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				
				// when restricted, the first alias is skipped
				if (!restrictChosenCertToFIPS || !first) {
					results.put(alias, ks.getCertificate(alias));
					if (onlyAddFirstApplicableCert) {
						return results;
					}
				} else {
					if (first) {
						first = false;
						continue;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	public KeyStore.Entry getEntry(String uuid, KeyStore.ProtectionParameter pp) {
		KeyStore.Entry entry = null;
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(ANDROIDKEYSTORE);
			ks.load(null);
			entry = ks.getEntry(uuid, null);
		} catch (Exception e) {
			logError("Unable to get keystore entry: " + e.toString());
		}
		return entry;
	}

	public KeyStore.Entry getEntryUsingContainerName(String containerName,
			String identityName) {
		KeyStore.Entry entry = null;
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(ANDROIDKEYSTORE);
			ks.load(null);
			Identities identities = getIdentitiesMap();
			if (identities != null) {
				Identity certs = identities.getIdentity(identityName);
				Map<String, String> certificateMap = certs.getCertificates();
				if (certificateMap != null) {
					String uuid = certificateMap.get(containerName);
					if (uuid != null) {
						entry = ks.getEntry(uuid, null);
					}
				}
			}
		} catch (Exception e) {
			logError("Unable to get keystore entry: " + e.toString());
		}
		return entry;
	}

	/**
	 * Created and saved on first use, so later calls return the same value until clearStore
	 * removes it.
	 */
	public String getIdentityAgentUniqueID()
	{
		String iaUniqueID = stringFromSharedPreferences(IA_UNIQUE_ID);
    	if(null == iaUniqueID || iaUniqueID.length() < 1)
    	{
    		iaUniqueID = UUID.randomUUID().toString();
    		stringToSharedPreferences(IA_UNIQUE_ID,iaUniqueID);
    	}
    	return iaUniqueID;
	}

	/**
	 * The stored value is a hash, so the count is its position among the hashes of "0" to "5"; an
	 * unmatched hash gives -1, which pinBlocked treats as blocked. When no count is stored, it is
	 * set to 5.
	 */
	public int getPinRetryCount() {
		int remainingTries = 0;
		String hashedTries = stringFromSharedPreferences(PIN_RETRY_COUNT);
		if (hashedTries != null) {
			remainingTries = getHashedPins().indexOf(hashedTries);
		} else {
			setPinRetryCount(DEFAULT_PIN_RETRY_COUNT);
			remainingTries = DEFAULT_PIN_RETRY_COUNT;
		}
		return remainingTries;
	}

	public String getUniqueID()
	{
		return stringFromSharedPreferences(UNIQUE_ID);
	}

	public boolean hasPinRetryCount() {
		String hashedTries = stringFromSharedPreferences(PIN_RETRY_COUNT);
		if (hashedTries == null) {
			return false;
		} else {
			// A miss may come from a cache built under an older unique ID, so the hashes are
			// rebuilt once before giving up.
			boolean result = getHashedPins().indexOf(hashedTries) != -1;
			if (!result) {
				// Try refreshing hashedPins
				hashedPins = null;
				result = getHashedPins().indexOf(hashedTries) != -1;
			}
			return result;
		}
	}

	public boolean isIdentityPresent(String identityName) {
		Identities identities = getIdentitiesMap();
		if (identities.hasIdentity(identityName)) {
			return true;
		}
		return false;
	}

	public int numberOfIdentities() {
		Identities identities = getIdentitiesMap();
		return identities.keySet().size();
	}

	public boolean pinBlocked() {
		return getPinRetryCount() <= 0;
	}

	public String remainingAttempts() {
		return String.valueOf(getPinRetryCount());
	}

	/**
	 * Replaces the whole card-layout map for the identity, creating the identity if needed.
	 */
	public boolean setCardLayoutDataForIdentity(String cardLayoutData,
			String identityName) {
		IdentityAttributes attributes = new IdentityAttributes();
		attributes.put(ALL_BADGES, cardLayoutData);
		Identities identities = getIdentitiesMap();
		Identity certs = identities.getIdentity(identityName);
		certs.addCardLayouts(attributes);
		return setIdentitiesMap(identities);
	}

	public void setCarrierPrivateKey(String privateKey) {
		stringToSharedPreferences(CARRIER_PRIVATE_KEY, privateKey);
	}

	/**
	 * Only the hash is stored. Setting the user PIN also resets its retry count to 5; setting the
	 * SO PIN does not.
	 */
	public void setPassword(String password, boolean SoPin)
	{
		String hash = getHash(password);
		stringToSharedPreferences((SoPin ? SOPIN : PIN), hash);
		if (!SoPin) {
			setPinRetryCount(DEFAULT_PIN_RETRY_COUNT);
		}
	}

	public void setUniqueID(String uniqueID)
	{
		stringToSharedPreferences(UNIQUE_ID,uniqueID);
		hashedPins = null;
	}

	public boolean verifyPassword(String testPassword, boolean SoPin)
	{
		String hPassword = getHash(testPassword);
		String hPassword2 = SoPin ? stringFromSharedPreferences(SOPIN) : stringFromSharedPreferences(PIN);
		// A missing SO PIN falls back to a built-in default, but a missing user PIN always fails.
		if (hPassword2 == null) {
			if (SoPin) {
				// Default SO PIN
				hPassword2 = getHash("12345678");
			} else {
				return false;
			}
		}
		boolean match = hPassword.equals(hPassword2);
		// Only the user PIN is counted: a miss uses up one try, and a match resets the count
		// unless it is already at zero, so a blocked PIN stays blocked even when it matches.
		if (!SoPin) {
			if (!match) {
				decrementPinRetryCount();
			} else if (!pinBlocked()){
				setPinRetryCount(DEFAULT_PIN_RETRY_COUNT);
			}
		}
		return match;
	}

	private boolean clearPinRetryCount() {
		stringToSharedPreferences(PIN_RETRY_COUNT, null);
		return true;
	}
	
	private void decrementPinRetryCount() {
		// The count never goes below zero.
		int retryCount = getPinRetryCount();
		if (retryCount > 0) {
			--retryCount;
			setPinRetryCount(retryCount);
		}
	}

	/**
	 * Hashes the unique ID followed by the text as a lowercase SHA-256 hex string of 64
	 * characters; a null ID adds the text "null". Returns null if SHA-256 or US-ASCII is
	 * unavailable.
	 */
	private String getHash(String password) {
		String session = getUniqueID();
		String pre_hash = session+password;
		String hash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			final byte[] hashbytes = md.digest( pre_hash.getBytes( "US-ASCII" ) );
			StringBuilder sb = new StringBuilder();
			for( byte b : hashbytes )
			{
				String hex = Integer.toHexString(0xFF & b);
			    // Pads bytes below 0x10, e.g. 0x0a, to two digits so that every hash has the same
			    // length.
			    if (hex.length() == 1) sb.append('0');
			    sb.append(hex);
			}
			hash = sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hash;
	}

	private ArrayList<String> getHashedPins() {
		if (hashedPins == null) {
			hashedPins = new ArrayList<String>();
			// Index i holds the hash of i, so indexOf returns the retry count directly.
			for (Integer i = 0; i <= DEFAULT_PIN_RETRY_COUNT; ++i) {
				String hashedPin = getHash(i.toString());
				hashedPins.add(hashedPin);
			}
		}
		return hashedPins;
	}

	/**
	 * Returns a new, unsaved Identities each call, never null; changes persist only through
	 * setIdentitiesMap.
	 */
	private Identities getIdentitiesMap() {
		String base64Identities = stringFromSharedPreferences(IDENTITIES_MAP_IDENTIFIER);
		if ((base64Identities != null) && (!base64Identities.isEmpty())) {
			byte[] decodeBytes = Base64.decode(base64Identities, Base64.DEFAULT);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				decodeBytes);
			try {
				ObjectInputStream objectInputStream = new ObjectInputStream(
					byteArrayInputStream);
				Object object = objectInputStream.readObject();
				// An object of another class, or a ClassNotFoundException, wipes the stored map;
				// other errors are only logged, so the stored data is kept.
				if (object.getClass() == Identities.class) {
					return (Identities)object;
				} else {
					setIdentitiesMap(null);
				}
			} catch (Exception e) {
				if (e.getClass() == ClassNotFoundException.class) {
					setIdentitiesMap(null);
				} else {
					Log.e("myidSecurityLibrary", "KSAccess.getIdentitiesMap throws exception: " + e.toString());
				}
			}
		}
		return new Identities();
	}

	private SharedPreferences getSharedPreferences() {
		SharedPreferences settings = null;
		try {
			Context packageContext = KSAccess.packageContext;
			if (packageContext == null) {
				Log.w("myidSecurityLibrary", "No package context, defaulting to Identity Agent (com.mideria.mcm)");
				packageContext = context.createPackageContext("com.mideria.mcm", Context.CONTEXT_IGNORE_SECURITY);
			}
			// Returns null on failure, after which reads give null and writes are silently
			// skipped.
			settings = packageContext.getSharedPreferences(SHAREDPREFSFILE, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
		} catch (Exception e) {
			Log.i("myidSecurityLibrary", "Unable to retrieve SharedPreferences: "+e.toString());
		}
		return settings;
	}

	private void logError(String message) {
		MyIDSecurityLibraryPrivate.log(Log.ERROR, message);
	}

	/**
	 * Returns false for a null set, a null value or an empty value.
	 */
	public static boolean setContains(Set<String> set, String value) {
		if ((set != null) && (value != null)) {
			if (value.length() == 0) {
				return false;
			}
			for (String string : set) {
				if ((string != null) && (value.equals(string))){
					return true;
				}
			}
		}
		return false;
	}

	private boolean setEntry(String uuid, KeyStore.Entry entry) {
		try {
			KeyStore ks = KeyStore.getInstance(ANDROIDKEYSTORE);
			ks.load(null);
			// Removes any existing entry under the alias before storing the new one.
			ks.deleteEntry(uuid);
			ks.setEntry(uuid, entry, null);
			return true;
		} catch (Exception e) {
			logError("Unable to set keystore entry: " + e.toString());
			return false;
		}
	}
	

	private boolean setIdentitiesMap(Identities identities) {
		boolean result = true;
		// An empty map is stored by removing the key, which getIdentitiesMap reads back as empty.
		if ((identities == null) || (identities.isEmpty())) {
			stringToSharedPreferences(IDENTITIES_MAP_IDENTIFIER, null);
		} else {
			ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream(2048);
			try {
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(bytesOutputStream);
				objectOutputStream.writeObject(identities);
				stringToSharedPreferences(IDENTITIES_MAP_IDENTIFIER, Base64.encodeToString(
					bytesOutputStream.toByteArray(), Base64.DEFAULT));
			} catch (Exception e) {
				logError("Set Identity Map throws exception: " + e.toString());
				result = false;
			}
		}
		return result;
	}

	public static void setPackageContext(Context context) {
		packageContext = context;
	}

	/**
	 * Stores the hash of the number, not the number, so getPinRetryCount can only decode values
	 * from 0 to 5.
	 */
	private boolean setPinRetryCount(Integer pinRetryCount) {
		clearPinRetryCount();
		stringToSharedPreferences(PIN_RETRY_COUNT, getHash(pinRetryCount.toString()));
		return true;
	}

	private String stringFromSharedPreferences(String key) {
		String result = null;
		SharedPreferences settings = getSharedPreferences();
		if (settings != null) {
			result = settings.getString(key, null);
		}
		return result;
	}

	/**
	 * A null value removes the key; commit writes to disk before returning.
	 */
	private void stringToSharedPreferences(String key, String value) {
		SharedPreferences settings = getSharedPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (value == null) {
				editor = editor.remove(key);
			} else {
				editor = editor.putString(key, value);
			}
			editor.commit();
		}
	}

}
