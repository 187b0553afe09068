/*
 * Keeps the process's one list of smart credentials in memory and mirrors it to an encrypted file
 * in app storage. The first getInstance call builds the instance, which sets up the crypto
 * providers once and reads the file with a key from DeviceKeyManager. It converts each stored
 * entry into a SmartCredential and creates a default credential when nothing usable was loaded.
 * Methods that change the list edit it in memory and then call saveCredentials, which rewrites the
 * whole file as a list of JSON strings. The file name and default identity name are static, so
 * they affect loading only if set before that first getInstance call.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.CryptoInitializer;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileReEncryptor;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.util.LegacyCredentialRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

public class SmartCredentialStore {
	private static final String CLASS_NAME = "com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore";
	/**
	 * Default storage file name, restored whenever setSmartCredenttialStorageFileName gets null or
	 * an empty string.
	 */
	private static final String SMART_CREDENTIALS_FILE_NAME = "SC_SmartCredentialStore";
	private ArrayList<SmartCredential> credentials;
	private static SmartCredentialStore instance = null;	
	private Context context;
	/**
	 * Volatile, so a name set on one thread is seen by the constructor and saveCredentials on
	 * others. It names a file in app storage and never holds a path, because the setter rejects
	 * separators.
	 */
	private static volatile String storageFileName = SMART_CREDENTIALS_FILE_NAME;   
    /**
     * Held while the constructor fills the list and while upadteDeviceId walks it. The
     * synchronized methods use the instance's own monitor, which is a different lock.
     */
    private final Object lock = new Object();
    /**
     * Name given to the credential that is created when the store loads with no credentials.
     */
    private static String defaultIdentityName = "Original";
	    
	/**
	 * A missing file leaves the list empty, an unreadable file sets readFailed, and otherwise each
	 * stored entry is converted according to its type.
	 */
	private SmartCredentialStore(Context context) {		
		this.context = context;
		
		//Initialize the crypto providers once
		SdkInitState initState = SdkInitState.getInstance();
        // Skips provider setup when the shared SdkInitState flag says it already ran, and sets the
        // flag after running it.
        if (initState.isInitialized() == false) {          
        	CryptoInitializer.initialize(); 
		    initState.setInitialized(true);
		} 
		// saveRequired means the file holds an older form and must be rewritten. readFailed stops
		// the default credential below from overwriting a file that could not be read.
		boolean saveRequired = false;
		boolean readFailed = false;
        synchronized(lock) {
            credentials = new ArrayList<SmartCredential>();
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Unserializing smart credential list.");
            // With no key the file is not read, so the list stays empty and a default credential
            // is created below. Saving also writes nothing, because saveCredentials needs the same
            // key.
            SecretKey secretKey = getStorageKey();
            
            if (secretKey != null) {
                try { 
                    // These ids and the further id in the readObject call are passed to
                    // FileReEncryptor so that the file can be read with backward compatibility.
                    // They are used as given.
                    List<Long> relocatedClassIds = new ArrayList<Long>();
                    relocatedClassIds.add(-5270003014203172318L); 
            		relocatedClassIds.add(-8243514366697798146L);  
            		
            		//Try to unserialize with backward compatibility for the previous version classes
            		Object importResult = FileReEncryptor.readObject(context, SmartCredentialStore.getSmartCredentialStorageFileName(), secretKey, relocatedClassIds, 350698783333953127L);                                                    	
                    // The file must hold a List. Anything else is thrown as corruption, and the
                    // generic handler then sets readFailed.
                    if (importResult instanceof List<?>) {	
                    	for(Object credential:(List<?>)importResult) {
                    		// A plain String entry is an identity name, rebuilt through the (name,
                    		// context) constructor. Only this form leaves saveRequired unchanged,
                    		// so it counts as the current format.
                    		if (credential instanceof String){   // stored as a plain identity name
                    			String idGuardName = (String) credential;
                    			SmartCredential smartCredential = new SmartCredential(idGuardName, context);
                    			credentials.add(smartCredential);
                    		}
                    		else if ( credential instanceof SmartCredential ) {
                    			// refresh the virtual card information
                    			SmartCredential smartCredential = (SmartCredential)credential;
                    			// A serialized SmartCredential object has its virtual card
                    			// reloaded from the context and forces the file to be rewritten in
                    			// string form.
                    			smartCredential.reloadVirtualCard(context);
                    			credentials.add(smartCredential);
                    			saveRequired = true;
                    		}
                    		else if (credential instanceof LegacyCredentialRecord){
                    			// A legacy record that fails to convert is logged and dropped, yet
                    			// the finally block still forces a rewrite, so the saved file no
                    			// longer holds that entry.
                    			try{
                    				SmartCredential smartCredential = ((LegacyCredentialRecord)credential).toSmartCredential(context);
                        			SmartCredentialSDK.logInfo("SmartCredentialSDK", "Upgraded SmartCredential: "+smartCredential.getName());
                        			credentials.add(smartCredential);
                        			saveRequired = true;
                    			}
                    			catch (IdentityGuardSCException icex){
                    				SmartCredentialSDK.logError("SmartCredentialSDK", "Could not upgrade your stored SmartCredential to revision 3.1: "+icex.getMessage());                    				
                    			}
                    			finally {
                    				saveRequired = true;
                    			}                    			
                    		}
                    		else{ 
            			        // Entries of any other type are dropped and force a rewrite in the
            			        // same way.
            			        SmartCredentialSDK.logError("SmartCredentialSDK", "Could not upgrade your stored SmartCredential to revision 3.1; it belongs to unsupported class: "+ credential.getClass().getName());                     		
                    			saveRequired = true;
                    		}
                    	}
                    	
                        // The old file is deleted before saving, so the new file holds only the
                        // converted list. Because saveRequired stays true, saveCredentials runs a
                        // second time below if the list is not empty.
                        if (saveRequired == true) {
                        	SmartCredentialSDK.logInfo("SmartCredentialSDK", "Upgrade to 3.3 identified. Delete old identities file: ");
                        	//Deleting old file. Smart credentials will be remigrated                  	
                        	FileReEncryptor.deleteFile(context, storageFileName);
                        	saveCredentials();
                        }
                        else SmartCredentialSDK.logInfo("SmartCredentialSDK", "No action neccesary. 3.3 version upgrade or fresh install ");
                    } else {
                        throw new Exception(storageFileName+" contains corrupted data");
                    }
                } catch (FileNotFoundException e) {
                    // A missing file means a first run, not an error. readFailed stays false, so
                    // the default credential created below is saved.
                    SmartCredentialSDK.logDebug("SmartCredentialSDK", "Smart credential list does not exist.  No smart credentials created yet.");
                } catch (Exception e) {
                    SmartCredentialSDK.logError("SmartCredentialSDK", "Error reading smart credential list: ", e);
                    // Any other failure, including a file that does not hold a List, lands here.
                    readFailed = true;
                }
            }
        }		
		
		
        // Runs when nothing was loaded: the file is missing, the read failed, there is no key, or
        // every entry was dropped. The new credential becomes both the current and the default one
        // in the options store.
        if(credentials.isEmpty()) {
            try {
                // create a new credential and set it as the default
                SmartCredential smartCredential = new SmartCredential(context, defaultIdentityName);
                credentials.add(smartCredential);
                OptionsStore options = DataStore.getOptionsStore();
                options.setCurrentSmartCredentialName(defaultIdentityName);
                options.setDefaultSmartCredentialName(defaultIdentityName);
                if (!readFailed) saveCredentials(); // an unreadable list is not written over
            } catch (Exception e) {
            	SmartCredentialSDK.logError("SmartCredentialSDK", "Error creating new empty smart credential: ", e);
            }
        }  
        else if (saveRequired == true) {
        	SmartCredentialSDK.logError("SmartCredentialSDK", "Updating the credential storage due to version upgrades ...");        	
        	saveCredentials();
        }
	}
	
	/**
	 * Copies the list into an array and sorts only the copy, so the stored list keeps its
	 * insertion order.
	 */
	private SmartCredential[] getSortedCredentials() {
        SmartCredential[] result = new SmartCredential[credentials.size()];
        credentials.toArray(result);
        Arrays.sort(result, new CredentialNameComparator(this));
        return result;
    }
	
	/**
	 * Returns null instead of throwing when the key cannot be obtained, which makes both loading
	 * and saving skip the file. The context must be set on DeviceKeyManager before getInstance is
	 * called.
	 */
	private SecretKey getStorageKey() {
        SecretKey result = null;
        try {
        	 DeviceKeyManager.setContext(context);        	 
             DeviceKeyManager mgr = DeviceKeyManager.getInstance();
             result = mgr.getSecretKey();
        } catch (Exception e) {
        	SmartCredentialSDK.logError("SmartCredentialSDK", "SmartCredentialIdentityStore key management failure: ", e);
        }
        return result;
    }
	
	/**
	 * A credential whose toJSONString fails is logged and left out, so the result can be shorter
	 * than the credential list.
	 */
	private List<String> getCredentialJsonList() {
        SmartCredentialSDK.logInfo("SmartCredentialSDK", "Write Smartcredential list to JSON array file");
        List<String> result = new ArrayList<String>();
       	for (SmartCredential credential: credentials) {
            try {
           		result.add(credential.toJSONString()); 
            } catch (IdentityGuardSCException e1) {
            	SmartCredentialSDK.logError("SmartCredentialSDK", "Unable to decode smart credential: ", e1);        	 
            }
        }
        return result;
    }
	
	/**
	 * Only the context from the first call is kept. Later calls return the same instance whatever
	 * context they pass.
	 */
	public static synchronized SmartCredentialStore getInstance(Context context) {
        if (instance == null) {
            instance = new SmartCredentialStore(context);
        }
        return instance;
    }
	
	public static String getSmartCredentialStorageFileName() {
		return storageFileName;
	}

	/**
	 * Only the constructor's empty-list branch reads this name, so a change matters only before
	 * the store is first built.
	 */
	public static synchronized void setDefaultIdentityName(String defaultIdentityName){
		SmartCredentialStore.defaultIdentityName = defaultIdentityName;
	}
	
	
	/**
	 * Set the internal storage name for encrypted credentials. By default
	 * the storage is SC_SmartCredentialStore
	 * @param smartCredenttialStorageFileName
	 */	
	public static void setSmartCredenttialStorageFileName(
			String smartCredenttialStorageFileName) {
		// Null is treated as an empty string, and an empty string resets the default name. A name
		// containing File.separatorChar, such as "a/b" where the separator is '/', throws before
		// anything changes.
		String message = null;
		if (smartCredenttialStorageFileName == null)
			smartCredenttialStorageFileName = "";
		if ( smartCredenttialStorageFileName.isEmpty())
		{		
			SmartCredentialStore.storageFileName = SMART_CREDENTIALS_FILE_NAME;
			message = "Changed storage file location to default";
		}
		else 
			if (smartCredenttialStorageFileName.indexOf(File.separatorChar) > -1 )
				throw new IllegalArgumentException("the filename cannot include a path component: "+smartCredenttialStorageFileName);
			else{
				SmartCredentialStore.storageFileName = smartCredenttialStorageFileName;
				message = "Changed storage file location ...";
			}
		
		SmartCredentialSDK.logDebug("SmartCredentialSDK", message);
		
	}	
	
	/**
	 * Writes nothing when no key is available, and logs any write failure instead of throwing it.
	 */
	protected synchronized void saveCredentials() {
        SmartCredentialSDK.logInfo("SmartCredentialSDK", "Serializing smart credential list.");
        SecretKey secretKey = getStorageKey();
        if (secretKey != null) {
            try {                  
            	List<String> credentialJsonList = getCredentialJsonList(); 
            	// Keeps the file from being wiped. If two credentials both fail to serialize, the
            	// JSON list is empty while credentials is not, so the write is skipped. An empty
            	// store still writes an empty list.
            	if (credentialJsonList != null && (credentials.isEmpty() || !credentialJsonList.isEmpty())){
            		FileReEncryptor.writeObject(context, storageFileName, credentialJsonList, secretKey);
            	}            	
            } catch (Exception ex) {
            	SmartCredentialSDK.logError("SmartCredentialSDK", "Unable to store smart credential identity list: ", ex);
            }
        }
    }
    /**
     * Replaces an existing smart credential.  The search is conducted
     * by smart credential name.
     * @param newCredential
     */
    /*package*/ synchronized void replaceCredential(SmartCredential newCredential) {
        // Iterates a sorted copy from getSmartCredentials, so removing from credentials inside the
        // loop is allowed. Names are compared case-sensitively here, unlike the lookups below, and
        // a new credential with no matching name is not added.
        for (SmartCredential credential: getSmartCredentials()) {
            if (credential.getName().equals(newCredential.getName())) {
                credentials.remove(credential);
                credentials.add(newCredential);
            }
        }
    }
    
    /**
     * Creates a new smart credential with the given name.
     * 
     * A smart credential MUST be provisioned before it can be used.
     * 
     * @param context
     * @param name
     * @return
     */
    public SmartCredential createSmartCredential(Context context, String name) throws IdentityGuardSCException {
        
        // The check also rejects null and any name whose trimmed length is 0 or more than 20. The
        // name that is stored is the trimmed one.
        if (!isSmartCredentialNameUnique(name)) {
            throw new IdentityGuardSCException("The provided name '"+name+"' is invalid or is not unique.");
        }
        
        SmartCredential cred = new SmartCredential(context, name.trim());
        credentials.add(cred);
        
        // Rewrites the whole file, including the new credential.
        saveCredentials();
        
        return cred;
    }
    
    /**
     * Deletes the given smart credential.
     * @param smartCredential
     */
    public void deleteSmartCredential(SmartCredential smartCredential) {
        
        if (smartCredential == null) {
            return;
        }
        
        
        // Membership and removal use SmartCredential.equals. An unknown credential is only logged
        // and leaves the file untouched.
        if (!credentials.contains(smartCredential)) {
            SmartCredentialSDK.logInfo("SmartCredentialSDK", "Attempt to delete unknown smart credential.");
            return;
        }
        
        credentials.remove(smartCredential);
        
        saveCredentials();
    }
    
    /**
     * Returns the smart credential with the given name, ignoring case.
     * @param name
     * @return
     */
    public SmartCredential getSmartCredentialWithName(String name) {
        // The trimmed name must be 1 to 20 characters, the same range used at creation, so other
        // input returns null without a search. Example: " Work " trims to "Work" and matches a
        // credential named "WORK".
        if((name==null) || (name.trim().length()==0) || (name.trim().length()> 20)){
            return null;
        }
        
        // getSmartCredentials returns null for an empty store, which is handled just below.
        SmartCredential[] sc = getSmartCredentials();
        if(sc==null || sc.length== 0)
        {
            return null;
        }
        
        for (int i=0; i< sc.length; i++){
            
            if (sc[i].getName().equalsIgnoreCase(name.trim())){
                return sc[i];
            }
        }
        return null;
    }
    
    /**
     * Returns the smart credential with the given serial number, ignoring case.
     * @param serialNumber
     * @return
     */
    public SmartCredential getSmartCredentialWithSerialNumber(String serialNumber) {
        if((serialNumber == null) || (serialNumber.trim().length()== 0)){
            return null;
        }
        
        SmartCredential[] sc = getSmartCredentials();
        if(sc==null || sc.length==0)
        {
            return null;
        }    
        for (int i=0; i< sc.length; i++){
            // Only the argument is trimmed. Each stored serial number is compared as it is,
            // ignoring case.
            if (sc[i].getSerialNumber().equalsIgnoreCase(serialNumber.trim())){
                return sc[i];
            }
        }
        return null;
    }
    
    
    /**
     * Returns all of the smart credentials in an array, sorted by name.
     * @return An array of SmartCredential instances or null if the smart credential
     * store holds none.
     */
    public synchronized SmartCredential[] getSmartCredentials() {
        
        // Recreates the list if it is null. An empty store gives null rather than an empty array,
        // so every caller must check for null.
        if (credentials == null) {
            credentials = new ArrayList<SmartCredential>();
        }
        
        if (credentials.size() == 0) {
            return null;
        }
        return getSortedCredentials();
    }
    
    /**
     * Checks if the given smart credential name is unique
     * @param name
     * @return
     */
    public boolean isSmartCredentialNameUnique(String name) {
       
        if(name==null){
            return false;
        }
        
        // Uniqueness is checked case-insensitively on the trimmed name. With "Work" stored, " work
        // " is not unique, and a 21-character name is rejected before any comparison.
        if ((name.trim().length()== 0) || (name.trim().length()>20)) {
            return false;
        }
        
        SmartCredential[] sc = getSmartCredentials();
        // An empty store accepts any name that passed the checks above.
        if(sc==null || sc.length==0)
        {
            return true;
        }
        
        for (int i=0; i< sc.length; i++){
            
            if (sc[i].getName().equalsIgnoreCase(name.trim())){
                return false;
            }
        }
        
        return true;
    }
    
    
    /**
     * Only credentials with notifications enabled get the new device id. The file is rewritten
     * only if at least one of them reports isSavedRequired after the change.
     */
    public void upadteDeviceId(String deviceId){
    	boolean saveRequired = false; 
        synchronized(lock) {
            
            for(SmartCredential credential:credentials){
                if (credential.isNotificationsEnabled()){
                    credential.setDeviceId(deviceId);
                    // The OR keeps the flag true once any credential needs saving.
                    saveRequired = saveRequired | credential.isSavedRequired();
                }
            }           
        }
        
        if (saveRequired){
        	SmartCredentialSDK.logError("SmartCredentialSDK", "upadteDeviceId: SmartCredentials were updated, save them ...");
        	// Saved after the lock is released, because saveCredentials synchronizes on the
        	// instance instead.
        	saveCredentials();
        }
        	
       
    }
    
    
	

}
