package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;

import com.solrator.identityGuard.mobilesc.sdk.btprotocol.EntBTSessionOptions;
import com.solrator.identityGuard.mobilesc.sdk.credential.KeyPool;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.CryptoInitializer;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileReEncryptor;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.DeviceKeyManager;
import com.solrator.identityGuard.mobilesc.sdk.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;
import com.solrator.identityGuard.mobilesc.sdk.version.SdkVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.JSSEProvider;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.OpenSSLProvider;

/**
 * A collection of static functions and fields giving your application access
 * to the various functions of the SDK.
 * 
 */
public class SmartCredentialSDK {

	public static final String APP_NAME = "SmartCredentialSDK";

	// statics supporting log levels
	public static final int LOG_LEVEL_DEBUG   = 4;
	public static final int LOG_LEVEL_ERROR   = 1;
	public static final int LOG_LEVEL_INFO    = 3;
	public static final int LOG_LEVEL_OFF     = 0;
	public static final int LOG_LEVEL_WARNING = 2;

	// default log level
	private static int logLevel = LOG_LEVEL_ERROR;

	/* Supported authentication types */
	public static final int PIV_AUTH    = 0;
	public static final int DIGITAL_SIGN    = 1;
	public static final int ENCRYPT         = 2;
	public static final int CARD_AUTH       = 3;
	public static final int CARD_HOLDER_FACIAL_IMAGE = 4;
    public static final int RETIRED_CERTS   = 5;

    // reference to our communication callback implementation
    private static CommCallback commCallback = null;

    // reference to the application version string
   private static String applicationVersion = null;

    // reference to the credential type string
    private static String connectionType = null;
    // simple flag indicating if we should performing key pooling, which will be
    // true by default
    private static boolean keyPoolEnabled = true;

    // simple flag indicating that the logging mechanism has been configured;
    private static boolean loggerConfigured = false;

    // our instance of the device key manager
    private static DeviceKeyManager deviceKeyManager = null;

    private static boolean fipsCompliant = false;
    private static boolean openSslLoaded = false;

    // SDK version object
    private static SdkVersion sdkVersion = null;

    /**
     * Simple function that checks that places the device key manager prepared.
     * @param c The context to be used with the device key manager.
     */
    private static synchronized void initDeviceKeyManager(Context c){
    	if(deviceKeyManager == null ){
    		 try{

                 DeviceKeyManager.setContext(c);
            	 deviceKeyManager = DeviceKeyManager.getInstance();
             }
             catch(Exception ex){
            	 SdkLog.error(APP_NAME, "Failed to initialize DeviceKeyManager. ", ex);
            	 throw new RuntimeException("Failed to initialize DeviceKeyManager: " + ex.toString(), ex);
             }
    	}
    }

    /**
     * Copy a stream to a file
     * @param inStream Stream to copy
     * @param destFile Destination file
     * @throws IOException filesystem or stream error
     */
    private static void copyStream(final InputStream inStream, final File destFile) throws IOException {
        OutputStream out = null;

        try {
            out = new FileOutputStream(destFile);
            byte buf[]=new byte[1024];
            int len;

            while ((len = inStream.read(buf)) > 0){
                out.write(buf,0,len);
            }
        } finally {
            // Close the streams even if there's an exception.
            inStream.close();

            // If we opened the outputstream
            if ( out != null ) {
                out.close();
            }
        }

    }

    /**
     * Is this a test build, more secure devices tend to be built with real keys
     */
    private static boolean isTestBuild()
    {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * If there is no existing data OR an Android Keystore entry already exists
     * then there is no need to run migration
     * @param context Application Context
     * @param files list of file names
     * @return true if no need for migration. false otherwise.
     */
    private static boolean hasNoPriorData(Context context, final String[] files) {
        return filesAbsent(context, files) || hasAndroidKeystoreEntry();
    }
    
    /**
     * Load the OpenSSL libraries
     * @param context Application Context
     */
    private static void loadOpenSslLibraries(final Context context) {
        final AssetManager mgr = context.getAssets();
        String preferredOsArchDir = "armeabi-v7";
        String backupDir = null;
        final String osUsed = Build.CPU_ABI.toLowerCase();
        if(osUsed.contains("armeabi-v7")){
        	preferredOsArchDir = "armeabi-v7";

        }else if(osUsed.contains("arm64-v8")){
        	preferredOsArchDir = "arm64-v8";
        	backupDir = "armeabi-v7";
        }
       SmartCredentialSDK.logInfo(APP_NAME, "Preferred asset = " + preferredOsArchDir);
 
        // Destination files
    	final File dstCrypto = new File(context.getFilesDir(), "libcrypto.so.1.0.0");
    	final File dstSsl    = new File(context.getFilesDir(), "libssl.so.1.0.0");

        //Copy the libs from the assets to the app's files directory
    	try {
            copyStream(mgr.open(preferredOsArchDir + "a/libcrypto.so.1.0.0"), dstCrypto);
            copyStream(mgr.open(preferredOsArchDir + "a/libssl.so.1.0.0"), dstSsl);
        } catch ( IOException ex ) {
        	openSslLoaded = false;
            SmartCredentialSDK.logError(APP_NAME, "Error writing required library to app sandbox.", ex);

        }
    	  try{
    		  //Load the copied SSL libraries
    		   System.load(dstCrypto.getAbsolutePath());
    		   System.load(dstSsl.getAbsolutePath());
    	     }
    	  catch(final UnsatisfiedLinkError e) {
    	        if ( backupDir == null ) {
    	        	openSslLoaded = false;
    	            throw new SecurityException("Failed to load OpenSSL libraries: " + e);
    	        }
                SmartCredentialSDK.logInfo(APP_NAME, "Trying alternate asset directory: " + e);
                try {
                    copyStream(mgr.open(backupDir + "a/libcrypto.so.1.0.0"), dstCrypto);
                    copyStream(mgr.open(backupDir + "a/libssl.so.1.0.0"), dstSsl);
                } catch ( IOException ex ) {
                	openSslLoaded = false;
                    SmartCredentialSDK.logError(APP_NAME, "Error writing required library to app sandbox.", ex);
                }
                 try{
                	  //Load the copied SSL libraries
        		      System.load(dstCrypto.getAbsolutePath());
        		      System.load(dstSsl.getAbsolutePath());
        	           }
                 catch(final UnsatisfiedLinkError ex) {
                    	openSslLoaded = false;
        	            throw new SecurityException("Failed to load OpenSSL libraries: " + ex);
        	           }
    	        }
    	    // Add the provider as the first so we can be sure that it gets used.
            Security.insertProviderAt(new JSSEProvider(),1);
            Security.insertProviderAt(new OpenSSLProvider(),1);
    	    final Provider[] prov = Security.getProviders();
    	    if (prov.length < 1 || !OpenSSLProvider.class.equals(prov[0].getClass())) {
    	        openSslLoaded = false;
    	        throw new SecurityException("Failed to add OpenSSL FIPS as the first crypto provider.");
    	    }
    	        openSslLoaded = true;
    }

    /**
     * Checks for root binaries
     * @return true if root binaries are found
     */
    private static boolean checkSuBinaries()
    {
        try
        {
            final String[] suLocations = {
                "/system/app/Superuser.apk",
                "/system/app/SuperSU/SuperSU.apk",
                "/system/xbin/su",
                "/system/xbin/supolicy"
            };

            for ( final String loc : suLocations ) {
                if ( (new File(loc)).exists() ) {
                    return true;
                }
            }

            // try to find su binary in the system path
            final String[] pathArray = getPathDirectories();
            if (pathArray != null && pathArray.length > 0) {
                // process each path
                for ( String path : pathArray ) {
                    if (!path.endsWith("/")) {
                        path = path + "/";
                    }

                    path = path + "su";
                    if ((new File(path)).exists()) {
                        return true;
                    }
                }
            }
        }
        catch (final Exception e)
        {
            // do nothing, the device isn't root
        }
        return false;
    }

    /**
     * Check that none of the specified files exist in the dir pointed by the context
     *
     * @param context Context to get dir info
     * @param files Array of filenames to be checked
     * @return true if none of the files exist, false otherwise
     */
    private static boolean filesAbsent(final Context context, final String[] files)
    {
        final File dir = context.getFilesDir();
        for ( final String file : files ) {
            final File f = new File(dir, file);
            if (f.exists()) {
                SmartCredentialSDK.logInfo(APP_NAME, "File exists:" + file);
                return false;
            }
        }
        return true;
    }

    /**
     * Start the background task; run when key pooling is enabled
     * @param context Application Context
     */
    private static void migrateInBackground(final Context context) {
        final ContextTask contextTask = new ContextTask(context);
        contextTask.execute();
    }

    /**
     * Re-encrypt the given files with the device secret key.
     * @param context Application Context
     * @param files list of file names
     */
    private static void reEncryptFiles(final Context context, final String[] files) {
        final File dir = context.getFilesDir();
        for ( final String file : files ) {
            final File f = new File(dir, file);
            if (f.exists()) {
                SmartCredentialSDK.logInfo(APP_NAME, "Start re-encryption:" + file);
                try {
                    initDeviceKeyManager(context);
                    final SecretKey secretKey = deviceKeyManager.getSecretKey();
                    SmartCredentialSDK.logDebug(APP_NAME, "Secret key obtained for file:" + file);
                    final boolean result = FileReEncryptor.reEncrypt(context, file, secretKey, file.equals(KeyPool.getPoolFileName()));
                    SmartCredentialSDK.logDebug(APP_NAME, "ReEncryption success:" + result
                            + " for file:" + file);
                } catch (final Exception e) {
                    SmartCredentialSDK.logError(APP_NAME, "Error re-encrypting files. Data might be cleared", e);
                }
            }
        }
    }

    /**
     * Extract an array of path directories from the system path variable
     * @return Array of path directories
     */
    private static String[] getPathDirectories() {
        final String path = System.getenv("PATH");
        if (path != null && path.length() > 0) {
            return path.split(":");
        } else {
            return null;
        }
    }

    /**
     * Initialize key pool and sdk version.
     * @param context Application Context
     */
    private static void initKeyPoolAndVersion(final Context context) {
        if (SmartCredentialSDK.isKeyPoolEnabled()) {
            migrateInBackground(context);
        }
        sdkVersion = new SdkVersion();
    }

    /**
     * Checks for common root files
     * @return checks shell command
     */
    private static boolean runSuBinaryCheck()
    {
        java.util.List<String> commandOutput = null;
        // run command
        final CommandRunner runner = new CommandRunner();
        commandOutput = runner.runCommand(CommandSpec.check_su_binary);

        // "which su" prints the binary's path only when it finds one
        if( commandOutput == null || commandOutput.isEmpty() ){
            return false;
        }
        return true;
    }

    /**
     * Decrypt the encrypted message.
     *
     * @param ctx App context so we can get to the device key manager.
     * @param encrypted The encrypted message as a byte array.
     * @return Byte array containing the decrypted contents.
     */
    public static byte[] decryptData(Context ctx, byte[] encrypted){

       if(encrypted == null || encrypted.length == 0){
    	   return null;
       }

       initDeviceKeyManager(ctx);

        // extract the IV - the first 16 bytes
        byte[] iv = new byte[16];
        for(int i = 0; i < iv.length; i++){
            iv[i] = encrypted[i];
        }

        // construct the encrypted payload - everything after the 16 byte IV
        byte[] data = new byte[encrypted.length - iv.length];
        for(int i = 0; i < data.length; i++){
            data[i] = encrypted[i + iv.length];
        }


        Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e2) {
			throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
		} catch (NoSuchPaddingException e2) {
			throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
		}

		try {
			SecretKey sk = deviceKeyManager.getSecretKey();
			cipher.init(Cipher.DECRYPT_MODE,  sk, new IvParameterSpec(iv));
		} catch (InvalidKeyException e1) {
			throw new RuntimeException("Cipher key not supported: " + e1.toString());
		} catch (InvalidAlgorithmParameterException e1) {
			throw new RuntimeException("Cipher key not supported: " + e1.toString());
		}


		byte[] ret = null;
		try {
			ret = cipher.doFinal(data);
		} catch (BadPaddingException e) {
			throw new RuntimeException("Cipher padding not supported: " + e.toString());
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException("Cipher block size not supported: " + e.toString());
		}

        return ret;
    }
	
	public static class Hex2 {
		
		public static String toHex(byte[] value) {
			return toRadixString(value, 16);
		}
		
		public static String toRadixString(byte[] value, int radix) {
			if(value == null)
				return null;
			
			BigInteger bigInt = new BigInteger(1, value);
			return bigInt.toString(radix);
		}
	}

    /**
     * Disable the key pooling operation. By default, key pooling is enabled.
     */
    public static void disabledKeyPool(){
        keyPoolEnabled = false;
    }

     /**
     * Check for custom OS Version text we've seen that indicates a rooted device
     * @return True if issues found
     */
    private static boolean isCustomOsVersion()
    {
        //For mis-matching cases in language
        Locale locale = Locale.getDefault();
        //just in case the version strings has some odd lettering
        final String osVersion = System.getProperty("os.version").toLowerCase(locale);
        return osVersion.contains("cyanogenmod") || osVersion.contains("modaco") || osVersion.contains("miui");
    }

     /**
     * Encrypt the message.
     *
     * @param ctx App context so we can get to the device key manager.
     * @param data Byte array to be encrypted.
     * @return Byte array containing the encrypted contents.
     */
    public static byte[] encryptData(Context ctx, byte[] data){

        if(data == null){
            return null;
        }
        initDeviceKeyManager(ctx);

        byte[] iv = new byte[16];


		try {
			// setup the random number generator
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			// generate initialization vector
			sr.nextBytes(iv);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("SHA1PRNG secure random algorithm not supported");
		}

		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e2) {
			throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
		} catch (NoSuchPaddingException e2) {
			throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
		}



		try {
			SecretKey sk = deviceKeyManager.getSecretKey();
			cipher.init(Cipher.ENCRYPT_MODE,  sk, new IvParameterSpec(iv));
		} catch (InvalidKeyException e1) {
			throw new RuntimeException("Cipher key not supported: " + e1.toString());
		} catch (InvalidAlgorithmParameterException e1) {
			throw new RuntimeException("Cipher key not supported: " + e1.toString());
		}


		byte[] ret = null;
		try {
			ret = cipher.doFinal(data);
		} catch (BadPaddingException e) {
			throw new RuntimeException("Cipher padding not supported: " + e.toString());
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException("Cipher block size not supported: " + e.toString());
		}

        // finally, we need to prepend the initialization vector to our encrypted stuff
        byte[] ivAndEncryptedMsg = new byte[ret.length + iv.length];
        for(int i=0; i < iv.length; i++){
            ivAndEncryptedMsg[i] = iv[i];
        }
        for(int i=iv.length; i < ivAndEncryptedMsg.length; i++){
            ivAndEncryptedMsg[i] = ret[i - iv.length];
        }

        return ivAndEncryptedMsg;
    }


     /**
     * Check for custom Build Display text we've seen that indicates a rooted device
     * @return True if issues found
     */
    private static boolean isCustomBuildDisplay()
    {
        //For mis-matching cases in language
        Locale locale = Locale.getDefault();
        //just in case the build has some odd lettering
        final String displayBuild = android.os.Build.DISPLAY.toLowerCase(locale);
        return displayBuild.contains("cyanogen") || displayBuild.contains("modaco")
                || displayBuild.contains("miui") || displayBuild.contains("darkforest");
    }


     /**
     * Returns true if the device's API level and CPU architecture are FIPS capable.
     *
     * @return Flag indicating a FIPS capable device
     */
      private static boolean isFipsCapableArch()
    {
		final int sdkInt = Build.VERSION.SDK_INT;
		final String CPU_ABI = Build.CPU_ABI;
		final boolean isArmv7 = CPU_ABI.toLowerCase().contains("armeabi-v7");
		final boolean isArm64v8 = CPU_ABI.toLowerCase().contains("arm64-v8");

		if(sdkInt >= 14 && sdkInt <= 17 && isArmv7) {
		    return true;
	    }
	    else if(sdkInt == 21 && (isArmv7 || isArm64v8)) {
		    return true;
	    }else {
		    return false;
	    }
    }


      /**
     * Returns the application version
     *
     * @return Application version number specified by the developer
     */
      public static String getApplicationVersion() {
      	return applicationVersion == null ? "2.1.0" : applicationVersion;
       }

      /**
     * Returns the commCallback object
     *
     * @return CommCallback object set by developer
     */
    public static CommCallback getCommCallback() {
    	return commCallback;
    }



    /**
     * Getting the Credential Type. Null by default. Set by
     * the developer using the setConnectionType function.
     *
     * @return the Credential Type
     */
    public static String getConnectionType() {
        return connectionType;
    }

    /**
     * Returns the current log level. Returned value will be one of the
     * static log level fields of the SmartCredentialSDK.
     *
     * @return log level
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Returns the string identifying the platform on which this SDK is
     * running.
     *
     * @return The hard coded constant "ANDROID"
     */
    public static String getPlatform() {
        return "ANDROID";
    }

     /**
     * Function to obtain a string indicating the full version of the SDK.
     *
     * @return A string containing the full version of the SDK
     */
    public static String getSdkFullVersion() {
        if (sdkVersion == null)
        {
            sdkVersion = new SdkVersion();
        }
        return sdkVersion.getFullVersion();
    }

     /**
     * Function to obtain a string indicating the version of the SDK.
     *
     * @return A string containing the version of the SDK
     */
    public static String getSdkVersion() {
        if (sdkVersion == null)
        {
            sdkVersion = new SdkVersion();
        }
        return sdkVersion.getVersion();
    }

    private static boolean hasAndroidKeystoreEntry() {
        try {
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            if (ks.containsAlias("SmartCredential")) {
                logInfo(APP_NAME, "Found Android Keystore Entry");
                return true;
            }
        }
        catch (KeyStoreException e) {
            // No harm here
        } catch (IOException e) {
            // No harm here
        } catch (NoSuchAlgorithmException e) {
            // No harm here
        } catch (CertificateException e) {
            // No harm here
        }
        return false;
    }


    /**
     * Has the logging mechanism been initialized.
     *
     * @return True if initialized
     */
    public static boolean hasLoggerBeenConfigured()
    {
        return loggerConfigured;
    }

    /**
     * Simple function that places the key pool prepared for use in the system.
     * @param context The application context.
     */
    public static void initialize(Context context){
    	
    	// Set the default CommCallback so that it is always guaranteed to have one
    	commCallback = DefaultCommCallbackImpl.getInstance(context);
    	SdkSettings.init(context);

    	final SdkInitState initState = SdkInitState.getInstance();
    	if (!initState.isInitialized()) {

    		CryptoInitializer.initialize();
    		initState.setInitialized(true);
    	}

        final String[] files = new String[]{KeyPool.getPoolFileName(), 
                SmartCredentialStore.getSmartCredentialStorageFileName(),
                EntBTSessionOptions.getBTOptionsStorageFileName(),
                OptionsStore.getOptionsStorageFileName()};

        //On android O or above, re-encrypt existing data unless an Android Keystore entry already exists
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !hasNoPriorData(context, files)) {
            reEncryptFiles(context, files);
        }

        initKeyPoolAndVersion(context);
    }

    /**
     * This method initializes the OpenSSL FIPS crypto provider
     *
     * @param context Application or Activity context
     */
    public static void initializeOpenSslFipsCryptoProvider(final Context context) {
    	if(Build.VERSION.SDK_INT > 13){
    		  // Load any required libraries
            loadOpenSslLibraries(context);
    	}
    }

     /**
     * This function determines if usage or activation is allowed.
     * Usage or activation is allowed if the device is secure
     * or if the user has set the security override option.
     *
     * @param overrideDeviceSecure Override flag
     * @return allowed - A flag indicating that usage or activation is allowed
     */
    public static boolean isActivationOrUsageAllowed(boolean overrideDeviceSecure){
        return !isDeviceSecure() || overrideDeviceSecure;
    }

    /**
     * Checks for compromises to device security. All checks are always run.
     *
     * @return True if issues found
     */
    public static boolean isDeviceRooted(){
        boolean log = isTestBuild();
        log = checkSuBinaries() || log;
        log = runSuBinaryCheck() || log;
        log = isCustomOsVersion() || log;
        log = isCustomBuildDisplay() || log;
        return log;
    }

    /**
     * returns true if it finds any known root checks
     *
     * @return true if compromised
     * @deprecated isDeviceSecure() function will be deprecated in the future, developers should use the isDeviceRooted() function.
     */
    @Deprecated
    public static boolean isDeviceSecure() {
        return isDeviceRooted();
    }
    
    /**
     * Whether to use FIPS 140 certified software.
     * @return Flag to check for FIPS 140 compliant
     */
    public static boolean isFips140Compliant() {
        return fipsCompliant || (openSslLoaded && isFipsCapableArch());
    }

    /**
     * Indicates whether the key pooling operation is enabled or not.
     *
     * @return     true if the key pooling operation is enabled; false otherwise.
     */
    public static boolean isKeyPoolEnabled(){
        return keyPoolEnabled;
    }

    /**
     * Debug level logging function. This will result in a message emitted
     * into the application's LogCat only if the debug level log level has
     * been requested by the application.
     *
     * @param tag The LogCat tag for the message.
     * @param message The LogCat message to be output.
     */
    public static void logDebug(final String tag, final String message){
        if( logLevel >= LOG_LEVEL_DEBUG ){
            SdkLog.debug(tag, message);
        }
    }

    /**
     * Error level logging function. This will result in a message emitted
     * into the application's LogCat only if the error level log level has
     * been requested by the application.
     *
     * @param tag The LogCat tag for the message.
     * @param message The LogCat message to be output.
     */
    public static void logError(final String tag, final String message){
        if( logLevel >= LOG_LEVEL_ERROR ){
            SdkLog.error(tag, message);
        }
    }

    /**
     * Error level logging function. This will result in a message emitted
     * into the application's log cat only if the error level log level
     * has been requested by the application.
     *
     * @param tag The LogCat tag for the message.
     * @param message The LogCat message to be output.
     * @param t Throwable containing information about the exception leading to the error being logged.
     */
    public static void logError(final String tag, final String message,
                                final Throwable t) {
        if (logLevel >= LOG_LEVEL_ERROR) {
            SdkLog.error(tag, message, t);
        }
    }

    /**
     * Info level logging function. This will result in a message emitted
     * into the application's LogCat only if the info level log level has
     * been requested by the application.
     *
     * @param tag The LogCat tag for the message.
     * @param message The LogCat message to be output.
     */
    public static void logInfo(final String tag, final String message){
        if( logLevel >= LOG_LEVEL_INFO ){
           SdkLog.info(tag, message);
        }
    }

    /**
     * Warning level logging function. This will result in a message emitted
     * into the application's LogCat only if the warning level log level
     * has been requested by the application.
     *
     * @param tag The LogCat tag for the message.
     * @param message The LogCat message to be output.
     */
    public static void logWarning(final String tag, final String message) {
        if( logLevel >= LOG_LEVEL_WARNING ){
            SdkLog.warning(tag, message);
            }
    }

    /**
     * Warning level logging function. This will result in a message emitted
     * into the application's LogCat only if the warning level log level
     * has been requested by the application.
     *
     * @param tag The LogCat tag for the message.
     * @param message The LogCat message to be output.
     * @param t Throwable containing information about the exception leading to the error being logged.
     */
    public static void logWarning(final String tag, final String message,
                                  final Throwable t) {
        if (logLevel >= LOG_LEVEL_WARNING) {
            SdkLog.warning(tag, message, t);
        }
    }


    /**
     * This method parses and validates a SmartCredential launchUrl. This is the method
     * developers are expected to use for launching Activation, Update, Registration, Secure
     * Activation and Secure Update string.
     *
     * @param intent containing the activation URL from which the application was started.
     * @return          A launchUrlParams object containing the parameters of the activation URL.
     *                  See documentation on launchUrlParams and its subclasses for more details.
     */
    public static LaunchUrlParams parseLaunchUrl(final Intent intent){
        LaunchUrlParams params = null;

        Uri incomingUrl     = intent.getData();
        String incomingScheme = incomingUrl.getScheme();
        String action       = incomingUrl.getQueryParameter("action");
        String regUrl       = incomingUrl.getQueryParameter("regurl");


        if(action == null || action.trim().equals("")){
            // if the action parameter is invalid, return a null object
        	SmartCredentialSDK.logWarning(APP_NAME, "Invalid launch URL.");
            return null;
        }


        if(action.equalsIgnoreCase("otaregister")){

            /*
              OTA Activation parameters
             */
            String regPwd          = incomingUrl.getQueryParameter("regpwd");
            String name            = incomingUrl.getQueryParameter("name");
            String smartCredentialId = incomingUrl.getQueryParameter("scid");

            if(regUrl == null
               || regUrl.trim().equals("")
               || regPwd == null
               || regPwd.trim().equals("")
               || name == null
               || name.trim().equals("")
               || smartCredentialId == null
               || smartCredentialId.trim().equals("")){;

                // if the regUrl, regPwd, name or scid parameter is missing, return a null object
            	SmartCredentialSDK.logError(APP_NAME, "Invalid launch URL provided.  At least one parameter is missing.");
                return null;
            }

            //verify that the components look reasonable
            if(regPwd.length() < 8 || regPwd.length() > 32){
            	SmartCredentialSDK.logError(APP_NAME, "Invalid registration password provided in the activation link.");
                return null;
            }

            //should not be too long
            if(name.length()> 20){
                name = name.substring(0,17) + "...";
            }

            // transfer
            params = new ActivationLaunchUrlParams();
            ((ActivationLaunchUrlParams)params).setRegistrationPassword(regPwd);
            ((ActivationLaunchUrlParams)params).setRegistrationUrl(regUrl);
            ((ActivationLaunchUrlParams)params).setName(name);
            ((ActivationLaunchUrlParams)params).setSmartCredentialId(smartCredentialId);

        }else if(action.equalsIgnoreCase("otaupdate")){

            /*
              OTA Update parameters
             */
            String regPwd = incomingUrl.getQueryParameter("regpwd");
            String name   = incomingUrl.getQueryParameter("name");
            String smartCredentialId = incomingUrl.getQueryParameter("scid");
            String serialNumber  = incomingUrl.getQueryParameter("serialnum");

            if(regUrl == null
                    || regUrl.trim().equals("")
                    || regPwd == null
                    || regPwd.trim().equals("")
                    || name == null
                    || name.trim().equals("")
                    || smartCredentialId == null
                    || smartCredentialId.trim().equals("")
                    || serialNumber == null
                    || serialNumber.trim().equals("")){;

                // if the regUrl, regPwd, name, scid or serialnum parameter is missing, return a null object
            	SmartCredentialSDK.logError(APP_NAME, "Invalid launch URL provided.  At least one parameter is missing.");
                return null;
            }

            //verify that the components look reasonable
            if(regPwd.length() < 8 || regPwd.length() > 32){
            	SmartCredentialSDK.logError(APP_NAME, "Invalid registration password provided in the activation link.");
                return null;
            }

            //should not be too long
            if(name.length()> 20){
                name = name.substring(0,17) + "...";
            }

            // transfer
            params = new UpdateLaunchUrlParams();
            ((UpdateLaunchUrlParams)params).setRegistrationPassword(regPwd);
            ((UpdateLaunchUrlParams)params).setRegistrationUrl(regUrl);
            ((UpdateLaunchUrlParams)params).setSerialNumber(serialNumber);
            ((UpdateLaunchUrlParams)params).setName(name);
            ((UpdateLaunchUrlParams)params).setSmartCredentialId(smartCredentialId);

        }else if(action.equalsIgnoreCase("otwregister")){

           /*
              OTW Register parameters
             */
            String idSmartCredential  = incomingUrl.getQueryParameter("serialnum");

            if(regUrl == null
                    || regUrl.trim().equals("")
                    || idSmartCredential == null
                    || idSmartCredential.trim().equals("")){;

                // if the regUrl or serialnum parameter is missing, return a null object
                return null;
            }

            // transfer
            params = new RegisterLaunchUrlParams();
            ((RegisterLaunchUrlParams)params).setRegistrationUrl(regUrl);
            ((RegisterLaunchUrlParams)params).setSerialNumber(idSmartCredential);

        }else if(action.equalsIgnoreCase("otasecregister")){

            /*
              Secure Register parameters.
            */

            String encrypted  = incomingUrl.getQueryParameter("enc");
            String mac        = incomingUrl.getQueryParameter("mac");

            if(encrypted == null
                    || encrypted.trim().equals("")
                    || mac == null
                    || mac.trim().equals("")){

                SmartCredentialSDK.logWarning(APP_NAME, "Invalid secure launch URL.");
                return null;
            }

            // transfer
            params = new EncryptedRegisterLaunchUrlParams();
            ((EncryptedLaunchUrlParams) params).setEncrypted(encrypted);
            ((EncryptedLaunchUrlParams) params).setMac(mac);

        }else if(action.equalsIgnoreCase("otasecupdate")){

            /*
              Secure Update parameters.
            */
            String encrypted  = incomingUrl.getQueryParameter("enc");
            String mac        = incomingUrl.getQueryParameter("mac");

            if(encrypted == null
                    || encrypted.trim().equals("")
                    || mac == null
                    || mac.trim().equals("")){

                SmartCredentialSDK.logWarning(APP_NAME, "Invalid secure launch URL.");
                return null;
            }

            // transfer
            params = new EncryptedUpdateLaunchUrlParams();
            ((EncryptedLaunchUrlParams) params).setEncrypted(encrypted);
            ((EncryptedLaunchUrlParams) params).setMac(mac);

        }else if (action.equalsIgnoreCase("anonchallenge") ){

            String extTransaction        = incomingUrl.getQueryParameter("txnid");
            String serverVersion         = incomingUrl.getQueryParameter("apiversion");
            String isoTimestamp          = incomingUrl.getQueryParameter("date");
            String digestMethod          = incomingUrl.getQueryParameter("hashalg");
            String templateName          = incomingUrl.getQueryParameter("summary");
            String credentialState       = incomingUrl.getQueryParameter("status");
            String signatureData         = incomingUrl.getQueryParameter("challenge");
            String challengeAction       = incomingUrl.getQueryParameter("provider");
            String challengeSmartCredential = incomingUrl.getQueryParameter("appname");

            params = new AnonChallengeLaunchUrlParams();
            ((AnonChallengeLaunchUrlParams)params).setRegistrationUrl(extTransaction);
            ((AnonChallengeLaunchUrlParams)params).setSmartCredentialId(serverVersion);
            ((AnonChallengeLaunchUrlParams)params).setDeviceName(isoTimestamp);
            ((AnonChallengeLaunchUrlParams)params).setSerialNumber(signatureData);
            ((AnonChallengeLaunchUrlParams)params).setUserId(digestMethod);
            ((AnonChallengeLaunchUrlParams)params).setName(credentialState);
            ((AnonChallengeLaunchUrlParams)params).setDeviceId(challengeAction);
            ((AnonChallengeLaunchUrlParams)params).setRegistrationPassword(challengeSmartCredential);
            ((AnonChallengeLaunchUrlParams)params).setActivationCode(templateName);

        } else{
            params = new LaunchUrlParams();
        }

        params.setAction(action);
        params.setScheme(incomingScheme);
        params.setUrl(incomingUrl);

        return params;
    }

     /**
     * Provides the developer with an opportunity to specify a version string that identifies the version
     * of their version of the app. If this is not set, the value defaults to "2.1.0".
     *
     * @param applicationVersion String indicating the application version.
     */
    public static void setApplicationVersion(String applicationVersion) {
    	SmartCredentialSDK.applicationVersion = applicationVersion;
    }


    /**
     * This method allows the developer to specify their own implementation of the
     * CommCallback Interface. A null callback is ignored.
     *
     * @param callback A class that implements the CommCallback interface.
     */
    public static void setCommCallback(CommCallback callback) {
        if (callback != null) {
            commCallback = callback;
        }
    }

     /**
     * Setting the Credential Type.
     *
     * @param credentialType The credential type to be set
     */
    public static void setConnectionType(final String credentialType) {
        connectionType = credentialType;
    }

    /**
     * Sets whether FIPS 140 compliance is forced on.
     *
     * @param compliant FIPS 140 compliance flag
     */
    public static void setFips140Compliant(boolean compliant) {
        fipsCompliant = compliant;
    }

    /**
     * Sets the log level.
     * <p/>
     * Provided constants are:
     *
     * <ul>
     *   <li>{@link #LOG_LEVEL_ERROR}</li>
     *   <li>{@link #LOG_LEVEL_WARNING}</li>
     *   <li>{@link #LOG_LEVEL_INFO}</li>
     *   <li>{@link #LOG_LEVEL_DEBUG}</li>
     * </ul>
     *
     * @param level Log Level
     */
    public static void setLogLevel(int level) {
        SmartCredentialSDK.logLevel = level;
    }

    /**
     * Marks the logging mechanism as configured.
     */
    public static void setLoggerConfigured() {
        loggerConfigured = true;
    }




}
