package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.credential.ByteCodec;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCredential;
import com.solrator.identityGuard.mobilesc.sdk.credential.VirtualSmartCard;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Represents a smart credential backed by a virtual smart card.
 *
 */
public class SmartCredential implements Serializable {

    private static final long serialVersionUID = 350698783333953127L;

    private String name = null;
    /**
     * The card is transient, so after Java deserialization it is null until a method that takes a
     * Context rebuilds it from virtualCardFileName; methods without a Context will throw a
     * NullPointerException instead.
     */
    private transient VirtualSmartCard virtualCard = null;
    private String providerUrl = null;
    private boolean notificationsEnabled = false;
    private String serialNumber = null;
    private PinPromptPolicy pinPromptPolicy = null;
    private String smartCredentialId = null;
    private String virtualCardFileName = null;
    boolean allowUnsecured = false;
    private HashMap<String, Object> customValues = null;
    private ArrayList<String> certList = null;
    private int pinPromptTimeout = 0;
    private boolean expiredAlert = false;
    private String hardwareId = null;
    private boolean registered = false;
    private long lastPinPrompt = 0;
    private volatile String deviceId = null;
    private volatile String favorite = "";
    /**
     * Transient, so a deserialized instance never reports a pending save even if the original had
     * one.
     */
    private transient boolean saveRequired = false;
    private transient String cachedPin = null;
    /**
     * Written as "fae" and read back with optBoolean, so a missing entry restores as false.
     */
    private boolean m_allowFaceAuthentication;

    /**
     * Creates a new {@code SmartCredential} instance with the given {@code name}.
     *
     * @param context the {@code Context} in which the smart credential will operate.
     * @param name the name that will be associated with the smart credential.
     * @throws IllegalArgumentException Thrown if the name is {@code null}.
     * @throws IdentityGuardSCException Thrown if the trimmed name exceeds 20 characters.
     */
    public SmartCredential(Context context, String name)throws IllegalArgumentException,IdentityGuardSCException {
        if(name == null){
            throw new IllegalArgumentException("Name cannot be null.");
        }
        // The length is checked after trimming, so surrounding spaces do not count against the
        // 20-character limit, but an all-space name passes and is stored as an empty string.
        if(name.trim().length() > 20){
            throw new IdentityGuardSCException("Invalid name specified.  Name must be between 1-20 characters.");
        }
        this.name = name.trim();
        // A random UUID keeps each card's file name distinct, so two credentials never share card
        // storage.
        virtualCardFileName = UUID.randomUUID().toString();
        virtualCard = new VirtualSmartCard(context, virtualCardFileName);
        // The serial number comes from the new card, which is why the card must be built before
        // this line.
        serialNumber = ByteCodec.encode(virtualCard.getSerialNumberBytes());
    }

    /**
     * Creates a new {@code SmartCredential} from its JSON string representation.
     *
     * @param json a JSON string representation of a smart credential.
     * @param context the {@code Context} used to load the virtual card when needed.
     * @throws IdentityGuardSCException Thrown if the {@code json} is in an invalid format.
     */
    public SmartCredential(String json, Context context) throws IdentityGuardSCException{
    	try{
    		loadFromJsonString(json, context);
    	}catch(IdentityGuardSCException e){
    		throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());
    	}catch(JSONException e){
    		throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());
    	}
    }

    /**
     * Creates a new {@code SmartCredential} from a byte array representation.
     *
     * @param bytes the byte array representation.
     * @param save not used by this constructor.
     * @throws IdentityGuardSCException thrown if the bytes representation is invalid.
     */
    public SmartCredential(byte[] bytes, boolean save) throws IdentityGuardSCException{
    	// Passes a null card, so restoreFields builds the card from the "vc" entry written by
    	// getBytes().
    	this(bytes, save, null);
    }
    
    /**
     * Creates a new {@code SmartCredential} from a byte array representation.
     *
     * @param bytes the byte array representation.
     * @param save not used by this constructor.
     * @param card the virtual card to use, or {@code null} to read it from the byte representation.
     * @throws IdentityGuardSCException thrown if the bytes representation is invalid.
     */
    public SmartCredential(byte[] bytes, boolean save, VirtualSmartCard card) throws IdentityGuardSCException{
    	if(bytes == null || bytes.length == 0){
    		throw new IdentityGuardSCException("Smart Credential state cannot be null or empty.");
    	}
    	
    	try {
			// The bytes are decoded as UTF-8 to match the encoding used by getBytes().
			loadFromJsonWithCard(new String(bytes, "UTF-8"), card);
		} catch(IdentityGuardSCException e){
			throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());		
		} catch (JSONException e) {
			throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new IdentityGuardSCException("Smart credential state data is invalid.  " + e.getMessage());
		}
    	
    }

    /*
     * Deserializes a JSON string into an object of the given type using Gson.
     */
    private Object fromJson(String json, Type type){
    	Gson g = new Gson();
    	return g.fromJson(json, type);
    }
    
    /*
     * Restores this credential from its JSON string representation.
     */
    private void loadFromJsonString(String json, Context context) throws IdentityGuardSCException, JSONException   {
        // Convert json string to JSONObject representation
    	JSONObject obj = (JSONObject) new JSONTokener(json).nextValue();
    	
    	// Failure inside of JSON itself
    	if(obj == null) {
    		throw new IdentityGuardSCException("JSON parsing resulted in a null object.");
    	}
    	
    	// The context is conditionally used to create a VirtualCard.
    	restoreFields(obj, context, null);
    }

    /*
     * Restores this credential from the byte representation produced by getBytes(),
     * where the credential data is held under "sc".
     */
    private void loadFromJsonWithCard(String json, VirtualSmartCard card) throws IdentityGuardSCException, JSONException {
    	// Convert json string to JSONObject representation
    	JSONObject outerObj = (JSONObject) new JSONTokener(json).nextValue();
    	
    	// Failure inside of JSON itself
    	if(outerObj == null) {
    		throw new IdentityGuardSCException("JSON parsing resulted in a null object.");
    	}
    	
    	// The inner JSON object contains most of the information, so we pull that out
    	JSONObject innerObj = outerObj.getJSONObject("sc");

    	// No context here; the card is either provided or read from the JSON.
    	restoreFields(innerObj, null, card);
    }

    /*
     * Populates the fields of this credential from the given JSONObject.
     *
     * The virtual card is taken from 'c' if provided, else built from the "vc" entry,
     * else loaded from 'virtualCardFileName' with the given context.
     * Otherwise an exception is thrown.
     */
    private void restoreFields(JSONObject o, Context context, VirtualSmartCard c) throws IdentityGuardSCException, JSONException {
        // The following fields can never be null
        name = o.optString("nm");
        
        if(name == null || name.length() == 0){
            throw new IdentityGuardSCException("Name cannot be null or empty.");
        }
        
        serialNumber = o.optString("sn");
        
        if(serialNumber == null || serialNumber.length() == 0){
            throw new IdentityGuardSCException("Serial number cannot be null or empty.");
        }
        
        providerUrl = o.optString("url");
        
        smartCredentialId = o.optString("id");
        
        String ppString = o.optString("pp");
        if(ppString != null && !ppString.trim().equals("")){
        	// PinPromptPolicy.valueOf throws IllegalArgumentException for an unknown name, and
        	// this exception is not caught by the constructors.
        	pinPromptPolicy = PinPromptPolicy.valueOf(ppString);
        }
        
        // This value is overwritten with an empty string further down, so a restored credential
        // never keeps a cached PIN.
        cachedPin = o.optString("cp");
        
        lastPinPrompt = o.optLong("lpp");
        
        // A missing "pt" restores as 0, not -1, so getPinPromptTimeout then returns 0 and does not
        // fall back to its default of 5.
        pinPromptTimeout = o.optInt("pt");
        
        // A missing "di" or "hi" restores as an empty string, not null, so setDeviceId treats any
        // later non-empty id as a change.
        deviceId = o.optString("di");
        
        hardwareId = o.optString("hi");
                        
        registered = o.optBoolean("rg");

        notificationsEnabled = o.optBoolean("ne");
        
        m_allowFaceAuthentication = o.optBoolean("fae");

        String cvString = o.optString("cv"); 
        TypeToken<HashMap<String, Object>> cvType = new TypeToken<HashMap<String, Object>>(){};
        // When "cv" is absent, optString gives an empty string, and Gson returns null for empty
        // input, so customValues stays null. Gson reads JSON numbers back as Double, so an Integer
        // or Long stored with setCustomValue does not come back with its original type.
        customValues = (HashMap<String, Object>) this.fromJson(cvString, cvType.getType());
        
        String cString = o.optString("cl");
        TypeToken<ArrayList<String>> clType = new TypeToken<ArrayList<String>>(){};
        // When "cl" is absent, which toJsonObject also does for an empty list, the list restores
        // as null.
        certList = (ArrayList<String>) this.fromJson(cString, clType.getType());
        
        allowUnsecured = o.optBoolean("ud", false);
        
        expiredAlert = o.optBoolean("ea", false);
        
        // A missing "vcfn" yields an empty string, which passes the null check below, so the
        // context branch may still try to open a card with that name.
        virtualCardFileName = o.optString("vcfn");

        // A freshly restored credential has no pending changes and no cached PIN.
        saveRequired = false;
        cachedPin = "";
        
        // Order of precedence: an explicit card, then the embedded "vc" object, then the card file
        // with a context. If none of these applies, an exception is thrown.
        if(c != null){
        	virtualCard = c;
        } else if (o.has("vc")) {
        	JSONObject vcObj = o.getJSONObject("vc");
            virtualCard = new VirtualSmartCard(vcObj);
        }else if(virtualCardFileName != null && context != null){
            virtualCard = new VirtualSmartCard(context, virtualCardFileName);
        }else{
        	throw new IdentityGuardSCException("Smart credential state data is missing VirtualSmartCard information");
        }
    }
    
    /*
     * Converts the member data to a JSONObject, used by toJSONString().
     */
    private JSONObject toJsonObject() throws IdentityGuardSCException {
    	JSONObject json = new JSONObject();
    	Gson g = new Gson();
    	
    	try {
    		// Both nm and sn must be present for the JSON to be restored, because restoreFields
    		// rejects either one when it is missing or empty.
    		if(name != null) {
    			json.put("nm", name);
    		}
    		
    		if(providerUrl != null) {
    			json.put("url", providerUrl);
    		} 
    		
    		json.put("rg", registered);
    		json.put("ne", notificationsEnabled);
    		
    		if(serialNumber != null){
    			json.put("sn", serialNumber);
    		}
    		
        	json.put("ea", expiredAlert);
        	
        	if(pinPromptPolicy != null) {
        		json.put("pp", pinPromptPolicy.toString());
        	}

        	json.put("pt", pinPromptTimeout);
        	
        	if(smartCredentialId != null) {
        		json.put("id", smartCredentialId);
        	}
        	
    		if(customValues != null) {
    			// Custom values and the cert list are stored as JSON strings inside the object,
    			// not as nested JSON values; restoreFields reads them back with optString and
    			// parses them with Gson.
    			String cvJSON = g.toJson(customValues);
    			json.put("cv", cvJSON);
    		}
        	
            // When virtualCardFileName is null, JSONObject.put removes the key rather than storing
            // a null value.
            json.put("vcfn", virtualCardFileName);
            json.put("ud", allowUnsecured);
            
    		if(certList != null && !certList.isEmpty()) {
    			String clJSON = g.toJson(certList);
    			json.put("cl", clJSON);
    		}
    		
    		if(hardwareId != null){
    			json.put("hi", hardwareId);
    		}
    		
    		json.put("lpp", lastPinPrompt);
    		json.put("fae", m_allowFaceAuthentication);
    		
    		if(deviceId != null) {
    			json.put("di", deviceId);
    		}

    		if(favorite != null) {
    			// "fav" is written here but never read by restoreFields, so favorite is not
    			// restored from JSON.
    			json.put("fav", favorite);
    		}
    	} catch (JSONException e) {
    		throw new IdentityGuardSCException("Error tokenizing smart credential data.");
    	} 
    	
    	return json;
    }

    /**
     * Returns the favorite value.
     *
     * @return the favorite value.
     */
    String getFavorite() {
    	return favorite;
    }

    /**
     * Sets the {@code smartCredentialId}.
     * @param smartCredentialId The {@code smartCredentialId}.
     */
    protected void setSmartCredentialId(String smartCredentialId) {
    	this.smartCredentialId = smartCredentialId;
        // Setters that mark saveRequired let save(Context) skip the store write when nothing has
        // changed; setCertList, setFavorite, setCachedPin and setLastPinPrompt do not set this
        // flag.
        saveRequired = true;
        
    }

    /**
     * Sets the cert list, unless the given list is {@code null}.
     * @param certList the cert list.
     */
    void setCertList(ArrayList<String> certList) {
    	if(certList != null) {
    		this.certList = certList;
    	}
    }
    /**
     * Sets the registered status.
     * @param registered The {@code registered}.
     */
    protected void setRegistered(boolean registered) {
    	this.registered = registered;
        saveRequired = true;
    }
    
    /**
     * Reloads a virtual card with the given {@code context}.
     * @param context the {@code Context} that will be associated with the card.
     */
    void reloadVirtualCard(Context context){
		// Resets the transient state to what a restored credential would have: no pending save and
		// no cached PIN.
		saveRequired = false;
		cachedPin = "";
    	virtualCard = null;
        if(virtualCardFileName != null){
            virtualCard = new VirtualSmartCard(context, virtualCardFileName);
        }
    }

/**
 * Sets the deviceId if it differs from the current one.
 * @param deviceId The {@code deviceId}.
 */
protected void setDeviceId(String deviceId) {
	// Marks a save only on a real change, and treats null and non-null as different, so repeated
	// calls with the same id cause no writes.
	if(this.deviceId == null && deviceId != null ||
			(this.deviceId != null && !this.deviceId.equals(deviceId))) {
		this.deviceId = deviceId;
		saveRequired = true;
	}
}
    
    /**
     * Sets the notifications enabled flag.
     * @param notificationsEnabled The {@code notificationsEnabled} flag.
     */
    protected void setNotificationsEnabled(boolean notificationsEnabled){
    	this.notificationsEnabled = notificationsEnabled;
    	saveRequired = true;
    }

    /**
     * Sets the favorite field.
     * @param favorite The favorite value.
     */
    void setFavorite(String favorite) {
    	this.favorite = favorite;
    }

    /**
     * Equality uses only serialNumber, but hashCode is not overridden, so two equal instances may
     * hash differently in hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SmartCredential other = (SmartCredential) obj;
        if (serialNumber == null) {
            if (other.serialNumber != null)
                return false;
        } else if (!serialNumber.equals(other.serialNumber))
            return false;
        return true;
    }
    
    /**
     * Gets the expired alert flag.  If this flag is set to {@code true}, the
     * smart credential expired alert has already been displayed to the user.
     * @return {@code true} if the expired alert has been displayed.
     */
    public boolean expiredAlertDisplayed() {
    	return expiredAlert;
    }
    /**
     * Returns the activation status.
     *
     * @param context The {@code context} used to init the VirtualSmartCard.
     * @return The {@code ActivationStatus}, or {@code null} if no card is loaded and {@code context} is {@code null}.
     */
    public SmartCredentialActivationStatus getActivationStatus(Context context) {
    	if(virtualCard == null){
    		if(context == null){
    			return null;
    		}
    		// Rebuilds the card lazily from its file name, so this instance keeps the card for
    		// later calls that take no Context.
    		virtualCard = new VirtualSmartCard(context, virtualCardFileName);
    	}
        return virtualCard.getActivationStatus();
    }

    /**
     * Returns a map containing dates for all certificates in the card.
     * @return the dates map with the certificate label as key and the expiry date as value
     */
	public Map<String, Date> getAllCertificateExpiryDates() {
		return virtualCard.getCertificateExpiries();
	}

    /**
     * Gets the allow unsecured flag.
     *
     * @return {@code true} if activation or usage is allowed when the device
     * is not secure and {@code false} otherwise.
     */
    public boolean getAllowUnsecured() { 
        return allowUnsecured;
    }

    /**
     * Returns the credential as an array of bytes.
     *
     * The {@code SmartCredential} constructor can be used to recreate a {@code SmartCredential}
     * instance from the byte array.
     *
     * @return the byte representation of the class instance.
     */
    public byte[] getBytes() throws IdentityGuardSCException {
    	// The output has the form {"sc":<credential JSON>,"vc":<card JSON>}, which is the layout
    	// that loadFromJsonWithCard expects. This requires a loaded card, and a null card here
    	// throws NullPointerException.
    	String json = new StringBuffer()
            .append("{")
            .append("\"").append("sc").append("\"").append(":").append(toJSONString()).append(",")
            .append("\"").append("vc").append("\"").append(":").append(virtualCard.toJsonString())
            .append("}")
    		.toString();

    	try {
    		// Convert JSON string to byte array
			return json.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IdentityGuardSCException("Error serializing the smart credential.");
		}
    }

    /**
     * Returns a cached PIN.
     *
     * @return a cached PIN.
     */
    public String getCachedPin() {
    	return cachedPin;
    }

    /**
     * Gets the cardholder facial image.
     *
     * @return The cardholder facial image.
     */
    public byte[] getCardHolderFacialImage() {
        return virtualCard.getFacialImage();
    }
    
    /**
     * Gets the certificate list
     *
     * @return The certificate list.
     */
    public ArrayList<String> getCertList() {
    	return certList;
    }

    /**
     * Gets the default certificate for the card.
     *
     * @return the default certificate.
     */
    public byte[] getCertificate() {
        return virtualCard.getPivAuthCertificate();
    }

    /**
     * Gets a certificate.
     *
     * @param type the {@code PIVKeyAndCertType} defining the desired certificate type.
     * @return the corresponding certificate bytes.
     */
    public byte[] getCertificate(PIVKeyAndCertType type) {
        return virtualCard.getCertificate(type);
    }

    /**
     * Retrieves the custom value associated with {@code name}.
     *
     * @param name The name of the value to retrieve.
     * @return The corresponding custom value.
     */
    public Object getCustomValue(String name) throws IdentityGuardSCException {
    	Object ret = null;
    	// Throw exception when calling get on a non-existing key
    	if(hasCustomValue(name))
    		ret = customValues.get(name);
    	else
    		throw new IdentityGuardSCException("No custom value exists for the given name, " + name);
    	
    	return ret;
    }

    /**
     * @return The device Id.
     */
    public String getDeviceId() {
		return deviceId;
	}

    /**
     * Gets the expiry date of the smart credential.
     *
     * @return the expiry date of the smart credential.
     */
    public Date getExpiryDate() {
        return virtualCard.getEarliestExpiry();
    }
    
    /**
     * Retrieves the hardware id.
     *
     * @return The hardware id.
     */
    public String getHardwareId() {
    	return hardwareId;
    }

    /**
     * Gets the virtual card of the smart credential, loading it when it is not loaded yet.
     *
     * @param context the {@code Context} used to load the virtual card.
     * @return the virtual card.
     */
    public VirtualSmartCard getVirtualCard(Context context) {
        if(virtualCard == null){
            virtualCard = new VirtualSmartCard(context, virtualCardFileName);
        }
        return virtualCard;
    }

    /**
     * Gets a {@code JavaScriptSmartCredential} associated with the smart credential.
     *
     * @param context the {@code Context} that will be associated with the Java script smart credential.
     * @return a {@code JavaScriptSmartCredential}.
     */
    public JavaScriptCredential getJavaScriptSmartCredential(Context context) throws IllegalArgumentException {
        // The card is transient and may be missing after deserialization
        if(virtualCard == null){
            virtualCard = new VirtualSmartCard(context, virtualCardFileName);
        }

        return JavaScriptCredential.getInstance(context, virtualCard);
    }

    /**
     * Returns the last pin prompt timestamp.
     *
     * @return the last pin prompt timestamp.
     */
    public long getLastPinPrompt() {
    	return lastPinPrompt;
    }

    /**
     * Gets the effective expiry date of the smart credential’s most recently created certificate.
     *
     * @return the most recent expiry date of the smart credential.
     */
    public Date getMostRecentCertificateExpiryDate() {
        return virtualCard.getMostRecentCertificateExpiryDate();
    }

    /**
     * Retrieves the name for the smart credential.
     * @return the name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Reads a list of certificates given as a list of {@code PIVKeyAndCertType}s.
     *
     * @param types a list of {@code PIVKeyAndCertType}s representing the desired certificates types.
     * @return a map of the specified certificates by type.
     */
    public Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> getPIVKeyAndCertPairsWithTypes(List<PIVKeyAndCertType> types) { 
        return virtualCard.getPivKeysAndCerts(types);
    }

    /**
     * Returns the number of PIN attempts that will be allowed before the credential is blocked.
     *
     * @param context The {@code Context}.
     * @return the number of PIN attempts remaining.
     */
    public int getPinAttemptsRemaining(Context context) {
    	// The card is transient and may be missing after deserialization
    	if(virtualCard == null){
    		virtualCard = new VirtualSmartCard(context, virtualCardFileName);
    	}
    	
        return virtualCard.getPinAttemptsRemaining();
    }
    
    /**
     * @return the {@code pinPromptPolicy}, or {@code TRANSACTION} if none is set.
     */
    public PinPromptPolicy getPinPromptPolicy() {
    	return pinPromptPolicy != null ? pinPromptPolicy : PinPromptPolicy.TRANSACTION;
    }

    /**
     * Retrieves the pin prompt timeout
     * @return pin prompt timeout
     */
    public int getPinPromptTimeout(){
        // Check if a pin prompt timeout has been set, if not use the default
        return pinPromptTimeout == -1 ? 5 : pinPromptTimeout;
    }

    /**
     * Gets the {@code SmartCredentialPinRules}.
     *
     * @param context The {@code context} used to init the VirtualSmartCard.
     * @return the {@code SmartCredentialPinRules}.
     */
    public SmartCredentialPinRules getPinRules(Context context){
    	if(virtualCard == null){
    		virtualCard = new VirtualSmartCard(context, virtualCardFileName);
    	}
        return virtualCard.getPinRules();
    }

    /**
     * Gets the PIV container tags given as a {@code PIVKeyAndCertType}
     * of the desired certificate type.
     *
     * @param type the desired certificate type.
     * @return the corresponding container tags as a map of tag name
     * and value pairs.
     */
    public HashMap<String, String> getPivContainerTags(PIVKeyAndCertType type) {
        return virtualCard.getKeyReferences(type);
    }

    /**
     * Gets a private key corresponding to a card certificate.
     *
     * @param index the index of the corresponding certificate.
     * @return a {@code PrivateKey} corresponding to the certificate, or {@code null} if no card is loaded.
     */
    public PrivateKey getPrivateKey(int index) {
        return (virtualCard == null ? null : virtualCard.getPrivateKey(index));
    }

    /**
     * Gets the URL of the smart credential provider.
     *
     * @return the smart credential provider URL.
     */
    public String getProviderUrl() {
    	return providerUrl;
    }

     /**
     * Gets the serial number.
     *
     * @return the smart credential serial number.
     */
    public String getSerialNumber() {
    	return serialNumber;
    }
    
    /**
     * Returns the {@code smartCredentialId}.
     */
    public String getSmartCredentialId() {
    	return smartCredentialId;
    }

    /**
     * Checks if the smart credential has a custom value associated with {@code name}.
     *
     * @param name The name of the value to lookup.
     * @return {@code true} if the custom value exists.
     */
    public boolean hasCustomValue(String name) {
    	return (customValues == null ? false : customValues.containsKey(name));
    }

    /**
     * Returns {@code true} if the smart credential has expired.
     * A smart credential is considered expired if its most recently
     * created certificate has expired.
     *
     * @return {@code true} if the smart credential has expired.
     */
    public boolean hasExpired() {
        // An expiry time equal to the current time already counts as expired. A null date means
        // the credential is treated as not expired.
        return (getMostRecentCertificateExpiryDate() == null ? false : getMostRecentCertificateExpiryDate().compareTo(new Date()) <= 0 );
    }

    /**
     * Checks if activation or usage is allowed.
     *
     * @param context The {@code context} used to init the VirtualSmartCard.
     * @return {@code true} if the credential is not activated, or if usage is allowed.
     */
    public boolean isActivationOrUsageAllowed(Context context) {
        // Only an ACTIVATED credential is subject to the SDK's allow-unsecured check; every other
        // status, and null when no card can be loaded, is allowed.
        return (getActivationStatus(context) != SmartCredentialActivationStatus.ACTIVATED || SmartCredentialSDK.isActivationOrUsageAllowed(allowUnsecured));
    }
    /**
     * Checks if FIPS mode on the underlying smart card is required for use.
     *
     * @param context The {@code Context}.
     * @return {@code true} if FIPS mode is required.
     */
    public boolean isFipsModeRequired(Context context){
    	if(virtualCard == null){
    		virtualCard = new VirtualSmartCard(context, virtualCardFileName);
    	}
    	return virtualCard.isFipsMode();
    }
    
    /**
     * Convenience method to check if device is not fips compliant and the credential is
     * locked accordingly.
     *
     * @param context The {@code Context}.
     * @return {@code true} if the device is not fips compliant and the credential is locked accordingly.
     */
    public boolean isLockedFipsNonCompliant(Context context){
    	return (this.isFipsModeRequired(context) && !SmartCredentialSDK.isFips140Compliant());
    }
        
    /**
     * Returns the {@code notificationsEnabled} flag.
     */
    public boolean isNotificationsEnabled() {
    	return notificationsEnabled;
    }

    /**
     * Returns {@code true} if the usage is allowed.
     *
     * @return {@code true} if the usage is allowed.
     */
    public boolean isUsageAllowed() {
    	return SmartCredentialSDK.isActivationOrUsageAllowed(allowUnsecured);
    }

    /**
     *
     * Returns {@code true} if the card is PIN blocked.
     *
     * @param context The {@code Context}.
     * @return {@code true} if the card is PIN blocked.
     */
    public boolean isPinBlocked(Context context) {
        // Blocked only when exactly zero attempts remain.
        return getPinAttemptsRemaining(context) == 0;
    }

    /**
     * Returns {@code true} if the corresponding smart credential supports PIN unblocking.
     *
     * @param context The {@code Context}.
     * @return {@code true} if the PIN can be unblocked.
     */
    public boolean isPinUnblockSupported(Context context) {
    	if(virtualCard == null){
    		virtualCard = new VirtualSmartCard(context, virtualCardFileName);
    	}
        return virtualCard.isUnblockSupportedState();
    }

    /**
     * Returns {@code true} if the smart credential has been registered
     * with a provider.
     * @return {@code true} if the smart credential has been registered.
     */
    public boolean isRegistered() {
    	// Both the flag and a non-blank provider URL are needed, so setting registered without a
    	// URL still reports false.
    	return registered && providerUrl != null && !providerUrl.trim().equals("") ? true : false;
    }

    /**
     * When the {@code saveRequired} is set to true, the database
     * needs to be manually updated using the {@code save()} method.
     */
	public boolean isSavedRequired() {
		return saveRequired;
	}

	/**
	 * Reads a certificate at {@code index}.
	 *
	 * @param index The index of the certifcate.
	 * @return the certificate data.
	 */
    public byte[] readCertificate(int index) {
        return virtualCard.getCertificateBytes(index);
    }

    /**
     * Removes a custom value.
     *
     * @param name The name of the value to remove.
     */
    public void removeCustomValue(String name) {
    	// Throws NullPointerException if no custom value has ever been set or restored, because
    	// the map is created lazily. The save flag is set even when the name was absent.
    	customValues.remove(name);
        saveRequired = true;
    }

    /**
     * @param context The {@code Context}.
     * Save credential to SmartCredentialStore if a save is required.
     */
    public void save(Context context){
        // Both steps run only when a save is pending. The credential replaces its stored copy and
        // then the store persists, and only after that is the flag cleared.
        if(saveRequired){
            SmartCredentialStore.getInstance(context).replaceCredential(this);
            SmartCredentialStore.getInstance(context).saveCredentials();
            saveRequired = false;
        }
    }

	/**
	 *
	 * Sets whether operations such as activation and usage may be performed
	 * when the device is not 'Secure'.
	 *
	 * @param allowUnsecured - {@code true} if activation or usage is allowed when the device
	 *        is not secure and {@code false} otherwise.
	 */
    public void setAllowUnsecured(boolean allowUnsecured) {
    	this.allowUnsecured = allowUnsecured;
        saveRequired = true;
    }
    /**
     * Sets the cached PIN.
     */
	public void setCachedPin(String cachedPin) {
		this.cachedPin = cachedPin;
	}
    /**
     * Sets a custom value of type String, Integer, Long or Boolean.
     *
     * @param name The name of the value.
     * @param value The value, or {@code null}.
     */
    public void setCustomValue(String name, Object value) {
    	if(name == null)
    		throw new IllegalArgumentException("Name cannot be null");

    	// Only these four types are accepted, so the Gson round trip in toJsonObject and
    	// restoreFields can represent the value.
    	if(value != null && !(value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Boolean)) {
    		throw new IllegalArgumentException("The value must be of type String, Integer, Long or Boolean.");
    	}

    	if(customValues == null) {
    		customValues = new HashMap<String, Object>();
    	}

    	customValues.put(name, value);
        saveRequired = true;

    }

    /**
     * Sets the expired alert displayed flag to {@code true}.
     */
    public void setExpiredAlertDisplayed() {
    	expiredAlert = true;
        saveRequired = true;
    }

    /**
     * Sets a hardware id value
     *
     * @param hardwareId The hardware id.
     */
    public void setHardwareId(String hardwareId) {
    	this.hardwareId = hardwareId;
        saveRequired = true;
    }



    /**
     * Sets the last pin prompt timestamp.
     *
     * @param lastPinPrompt The last pin prompt timestamp.
     */
    public void setLastPinPrompt(long lastPinPrompt) {
    	this.lastPinPrompt = lastPinPrompt;
    }

    /**
     * Sets the name for the smart credential.
     *
     * @param name The name to use.
     * @throws IllegalArgumentException thrown if the name is {@code null} or
     * has a size that exceeds 20 characters.
     */
    public void setName(String name)
    throws IllegalArgumentException {
    	if(name == null){
    		throw new IllegalArgumentException("Name cannot be null.");
    	}
    	// Unlike the constructor, this does not trim the name and throws IllegalArgumentException,
    	// so an empty string is accepted here.
    	if(name.length() > 20){
    		throw new IllegalArgumentException("Name must be between 1-20 characters.");
    	}
        this.name = name;
        saveRequired = true;

    }

    /**
     * Sets the PIN prompt policy.
     *
     * @param pinPromptPolicy The {@code PinPromptPolicy} to set.
     */
    public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy){
    	this.pinPromptPolicy = pinPromptPolicy;
        saveRequired = true;
    }

    /**
     * Sets the pin prompt timeout
     *
     * @param pinPolicyTimeout The {@code pinPromptTimeout}.
     */
    public void setPinPromptTimeout(int pinPolicyTimeout){
    	this.pinPromptTimeout = pinPolicyTimeout;
        saveRequired = true;
    }

    /**
     * Sets the provider URL.
     *
     * @param providerUrl the provider url to set.
     */
    public void setProviderUrl(String providerUrl){
    	this.providerUrl = providerUrl;
        saveRequired = true;
    }


    /**
     * Returns the credential as a JSON encoded string.
     *
     * @return the JSON encoded string representation of the credential.
     */
    public String toJSONString() throws IdentityGuardSCException{
    	return toJsonObject().toString();
    }
}
