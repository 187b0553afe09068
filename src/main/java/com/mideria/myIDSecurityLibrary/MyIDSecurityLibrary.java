package com.mideria.myIDSecurityLibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.webkit.ClientCertRequest;

import androidx.annotation.Nullable;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The MyIDSecurityLibrary provides methods for:
 *
 * communicating with an external reader or UICC
 * accessing the contents of a user's credentials
 * performing cryptographic operations using custom or default credentials
 *
 * Methods on this class will be available once MyIDSecurityLibrary.onStart() has been called and beyond that
 * becomes unavailable if MyIDSecurityLibrary.onStop is called.
 */
@SuppressWarnings({"unused", "JniMissingFunction", "WeakerAccess"})
public final class MyIDSecurityLibrary {
    static {
        // The first library name is tried first; only if it cannot be linked is the second loaded,
        // and a failure there propagates as UnsatisfiedLinkError from class initialisation.
        try {
            System.loadLibrary("MCMAppNativeLibrary");
        }
        catch (UnsatisfiedLinkError ignored) {
            System.loadLibrary("MyIDSecurityLibrary");
        }
    }

    /**
     * Fixed package name where the MyID Identity Agent resides
     */
    public final static String IdentityAgentPackageName = "com.mideria.mcm";

    /**
     * Defines the various authentication mechanisms available to access UICC credentials
     *
     * undefined =   No preference set
     * keyboardPin = Uses PIN authentication
     * fingerprint = Uses fingerprint authentication
     */
    public enum SecurityLibraryAuthenticationPreference {
        /**
         * The integer values are passed straight to native code, so they must not be renumbered.
         */
        undefined(0),
        keyboardPin(1),
        fingerprint(2);

        private final int intValue;

        SecurityLibraryAuthenticationPreference(int intValue){
            this.intValue = intValue;
        }

        public int getValue(){
            return intValue;
        }
    }

    /**
     * Defines the various logging levels available
     *
     * fatal =     Logs only fatal errors
     * error =     Logs errors and fatal errors
     * warning =   Logs warnings, errors and fatal errors
     * info =      Logs information, warnings, errors and fatal errors
     * debug =     Logs debug output, information, warnings, errors and fatal errors
     * none =      Logging is turned off
     */
    public enum SecurityLibraryLogging {
        /**
         * The values map to Android log priorities in
         * MyIDSecurityLibraryPrivate.sdkLoggingLevelToAndroidLoggingLevel; renumbering changes
         * which messages pass.
         */
        fatalLogging(0),
        errorLogging(1),
        warningLogging(2),
        infoLogging(3),
        debugLogging(4),
        noLogging(5);

        private final int intValue;

        SecurityLibraryLogging(int intValue){
            this.intValue = intValue;
        }

        public int getValue(){
            return intValue;
        }
    }

    /**
     * Defines the various sources from which identity data can be obtained
     */
    public enum SecurityLibraryIdentitySourcePreference {
        /**
         * Values are passed to native code as-is and are not contiguous (there is no 5), so do not
         * derive them from ordinal().
         */
        softwareKeystore(1),
        UICC(2),
        anyCardReader(3),
        advancedCardSystemsACR38(4),
        galneVanTactivo(6);

        private final int intValue;

        SecurityLibraryIdentitySourcePreference(int intValue){
            this.intValue = intValue;
        }

        public int getValue(){
            return intValue;
        }
    }

    /**
     * Represents the details of a certificate
     */
    public static class CertificateData {
        public String displayName;
        public String subject;          // the string representation of the certificate subject distinguished name
        public String issuer;           // string representation of the certificate issuer distinguished name
        public byte[] certificate;      // The certificate content
        public byte[] thumbprint;       // The thumbprint of the certificate
        public byte[] serialNumber;     // The serial number of the certificate
        public Date validFrom;          // The start date of the certificate validity period
        public Date validTo;            // The end date of the certificate validity period
    }

    /**
     * Class that defines certificate and private key handle pairs that are used for authentication
     * containing custom credentials. See MyIDSecurityLibrary.getClientCredentialWithThumbprint
     */
    public static class ClientCredentialData {
        public final PrivateKey privateKey;
        public final X509Certificate[] certificates;

        public ClientCredentialData(final PrivateKey privateKey, final X509Certificate[] certificates) {
            this.privateKey = privateKey;
            this.certificates = certificates;
        }
    }

    // Bundles the four signData arguments so they travel as the single varargs parameter an
    // AsyncTask accepts.
    private class SignDataHeadlessParameters
    {
        byte[] data;
        MyIdSigningParameters signing;
        MyIdAuthenticationParameters auth;
        ISigningResult signRes;

        SignDataHeadlessParameters(byte[] data, MyIdSigningParameters signing, MyIdAuthenticationParameters auth, ISigningResult signRes){
            this.data = data;
            this.signing = signing;
            this.auth = auth;
            this.signRes = signRes;
        }
    }

    private static class SignDataHeadlessTask extends AsyncTask<SignDataHeadlessParameters, Void, Void>
    {
        private SignDataHeadlessParameters params;
        @Override
        protected Void doInBackground(SignDataHeadlessParameters... parameters) {
            // Only the first parameter object is used; execute is always called with exactly one.
            params = parameters[0];
            // A null signing or auth parameter, or a null permittedAuthentication, throws
            // NullPointerException here on the worker thread instead of in signData.
            securityLibrarySignDataHeadless(params.data, params.signing.container, params.signing.identity,
                                            params.signing.algorithm, params.auth.prompt, params.auth.cancelText,
                                            params.auth.pinCallback, params.auth.permittedAuthentication.getValue(), params.signRes);
            return null;
        }
    }

    // Parameters are positional: index 0 is the Boolean card state and index 1 is the observer,
    // matching the order passed in cardStateChange.
    private static class CardStateChangeTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... parameters) {
            boolean isCardPresent= (Boolean) parameters[0];
            MyIDSecurityLibraryCardObserver libraryInstance = (MyIDSecurityLibraryCardObserver) parameters[1];
            if (isCardPresent) {
                libraryInstance.cardPresent();
            }
            else {
                libraryInstance.cardNotPresent();
            }
            return null;
        }
    }

    /**
     * Sets the type of authentication the client should use before granting access to restricted data
     *
     * Possible Values:
     *      MyIDSecurityLibrary.SecurityLibraryAuthenticationPreference.fingerprint
     *      MyIDSecurityLibrary.SecurityLibraryAuthenticationPreference.keyboardPin
     *
     * @param authenticationType    The authentication preference to use for authentication
     */
    public void authenticationType(SecurityLibraryAuthenticationPreference authenticationType) {
        securityLibraryAuthenticationTypePreference(authenticationType.getValue());
    }

    private void backgroundThreadCheck() throws NotRunningOnBackgroundThreadException {
        // Compares threads rather than loopers, so any thread other than the main UI thread
        // passes, including ones with their own Looper.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            String msg = "Security Library is not running on a background worker thread";
            MyIDSecurityLibraryPrivate.log(Log.ERROR, msg);
            throw new NotRunningOnBackgroundThreadException(msg);
        }
    }

    // The observer is read under the lock so destroyLibrary cannot clear the instance between the
    // null check and the read.
    private static void cardStateChange(boolean cardIsPresent) {
        _observerLock.lock();
        if (_libraryInstance != null && _libraryInstance._observer != null) {
            MyIDSecurityLibraryCardObserver observer = _libraryInstance._observer;
            // The lock is released before starting the task, so observer callbacks run without
            // holding it and cannot deadlock against destroyLibrary.
            _observerLock.unlock();
            // The observer reference was captured above, so it may still be notified once after
            // the library has been stopped.
            new MyIDSecurityLibrary.CardStateChangeTask().execute(cardIsPresent, observer);
        }
        else {
            _observerLock.unlock();
        }
    }

    private native static void securityLibraryAuthenticationTypePreference(int authenticationType);

    /**
     * Decrypt the given data.
     *
     * @param data                 the data to be decrypted
     *
     * @return the decrypted data
     */
    private synchronized native static byte[] securityLibraryDecryptData(byte[] data);

    /**
     * Decrypt the given mail.
     *
     * @param data                 the email to be decrypted
     *
     * @return the decrypted mail
     */
    private synchronized native static String securityLibraryDecryptMail(String data);

    /**
     * Encrypt the given data with the default credential identified by DesiredCredential.ENCRYPT
     *
     * @param data                 the data to be encrypted
     * @param desiredCredentials   The property to obtain from credential(s)
     *
     * @return the encrypted data if encryption was successful or null if it failed
     */
    private synchronized native static byte[] securityLibraryEncryptData(byte[] data, int desiredCredentials);

    /**
     * Encrypt a given data with a given certificate
     *
     * @param data                 the data to be encrypted
     * @param certificateData      The certificate to be used for the encryption in DER format
     *
     * @return the encrypted data if encryption was successful or null if it failed
     */
    private synchronized native static byte[] securityLibraryEncryptDataWithCertifcate(byte[] data, byte[] certificateData);

    /**
     * Encrypt a given mail.
     *
     * @param data                 the email to be encrypted
     *
     * @return the encrypted mail
     */
    private synchronized native static String securityLibraryEncryptMail(String data);

    /**
     * Enumerate the available client authentication certificates, provided by MyID software key store
     *
     * @return an array of certificates with their associated friendly name
     */
    private synchronized native static CertificateData[] securityLibraryEnumerateCertificates();

    /**
     * Retrieve the client credential matching the desired credential type
     *
     * @param desiredCredentials the desired type of credential(s)
     *
     * @return an instance of the ClientCredentialData
     */
    private native static Object securityLibraryGetClientCredentialFromMideriaKeyStore(int desiredCredentials);

    /**
     * Retrieve the information of the selected certificate
     *
     * @param thumbprint the certificate thumbprint in byte form
     *
     * @return an instance of the ClientCredentialData
     */
    private native static Object securityLibraryGetClientCredentialFromMideriaKeystoreWithThumbprint(byte[] thumbprint);

    /**
     * Get the Version of the MyIDSecurityLibrary
     *
     * @return A string containing the version number of the MyIDSecurityLibrary
     */
    private native static String securityLibraryGetVersion();

    /**
     * Set the type of identity source which will be used to access user credentials
     *
     * Possible Values:
     *      MyIDSecurityLibrary.SecurityLibraryIdentitySourcePreference.softwareKeystore
     *      MyIDSecurityLibrary.SecurityLibraryIdentitySourcePreference.UICC
     *      MyIDSecurityLibrary.SecurityLibraryIdentitySourcePreference.anyCardReader
     *
     * @param identitySource        The identity source preference to use for authentication
     */
    private synchronized native static void securityLibraryIdentitySourcePreference(int identitySource);

    private synchronized native static boolean securityLibraryIsCardPresent();

    /**
     * Set the logging level to determine the granularity of information logged.
     *
     * Possible Values:
     *      MyIDSecurityLibrary.SecurityLibraryLogging.fatalLogging
     *      MyIDSecurityLibrary.SecurityLibraryLogging.errorLogging
     *      MyIDSecurityLibrary.SecurityLibraryLogging.warningLogging
     *      MyIDSecurityLibrary.SecurityLibraryLogging.infoLogging
     *      MyIDSecurityLibrary.SecurityLibraryLogging.debugLogging
     *      MyIDSecurityLibrary.SecurityLibraryLogging.noLogging
     *
     * @param loggingLevel        The logging level to use to determine the granularity of information logged
     */
    private synchronized native static void securityLibraryLoggingLevel(int loggingLevel);

    /**
     * Get the number of certificates
     *
     * @return the number of certificates available from the current credential source
     */
    private synchronized native static int securityLibraryNumberOfCertificates();

    private native static void securityLibraryOnStart(Context context, Context packageContext);

    private native static void securityLibraryOnStop();

    /**
     * Sign a given data with the specified credential.
     *
     * @param data               the data to be signed
     * @param desiredCredentials The desired type of credential(s) for the key identified by the thumbprint
     *
     * @return the signed data or null if signing failed or the a UI callback was invoked
     */
    private synchronized native static byte[] securityLibrarySignData(byte[] data, int desiredCredentials);

    /**
     * Sign the data in the given container with the specified algorithm
     *
     * @param data               the data to be signed
     * @param signingContainer   the name of the container holding the key to be used to perform the signing
     * @param signingIdentity    the name of the certificate that will be used to validate the signature
     * @param signingAlgorithm   the algorithm to be used to sign the data
     * @param authPrompt         the authentication message to display
     * @param cancelText         the text of the cancel button
     * @param pinCallback        a callback to provide pin details for authentication
     * @param authMechanism      permitted authentication mechanisms
     * @param identityCallback   callback to return the result of the signing operation
     */
    private synchronized native static void securityLibrarySignDataHeadless(byte[] data, String signingContainer, String signingIdentity, SigningAlgorithm signingAlgorithm, String authPrompt, String cancelText, IPinCallback pinCallback, int authMechanism, ISigningResult identityCallback);

    /**
     * Sign the given mail.
     *
     * @param authenticatedData    the email to be signed
     *
     * @return the signed mail
     */
    private synchronized native static String securityLibrarySignMail(String authenticatedData);

    /**
     * Verifies the given data.
     *
     * @param verifyData       the data to be verified
     *
     * @return true if data was successfully verified
     */
    private synchronized native static boolean securityLibraryVerifyData(byte[] verifyData);

    /**
     * Verify the given mail.
     *
     * @param signedData    the email to be verified
     *
     * @return true if email was successfully verified
     */
    private synchronized native static boolean securityLibraryVerifyMail(String signedData);

    /**
     * Decrypt a given data.
     *
     * @param data                 the data to be decrypted
     *
     * @return the decrypted data
     */
    public byte[] decryptData(byte[] data) throws NotRunningOnBackgroundThreadException { backgroundThreadCheck(); return securityLibraryDecryptData(data); }

    /**
     * Decrypt a given mail.
     *
     * @param data                 the email to be decrypted
     *
     * @return the decrypted mail
     */
    public String decryptMail(String data) throws NotRunningOnBackgroundThreadException { backgroundThreadCheck(); return securityLibraryDecryptMail(data); }

    /**
     * Encrypt a given data with a default credential
     *
     * @param data    the data to be encrypted
     *
     * @return the encrypted data if encryption was successful
     */
    public  byte[] encryptData(byte[] data) throws NotRunningOnBackgroundThreadException { backgroundThreadCheck();
        // Selects the default credential flagged for encryption; the flag set is packed to an int
        // by Credential.DesiredCredential.get.
        return securityLibraryEncryptData(data,
                Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.ENCRYPT)));
    }

    /**
     * Encrypts a given data with a given certificate
     *
     * @param data             the data to be encrypted
     * @param certificateData  The certificate to be used for the encryption in DER format

     * @return the encrypted data if encryption was successful, null if either input is null or empty
     */
    @Nullable
    public byte[] encryptDataWithCertificate(byte[] data, byte[] certificateData) throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        byte[] encryptedData = null;

        // Empty or null input returns null without entering native code.
        if (data != null && data.length != 0 && certificateData != null && certificateData.length !=0) {
            encryptedData = securityLibraryEncryptDataWithCertifcate(data, certificateData);
        }

        return encryptedData;
    }

    /**
     * Encrypt a given mail.
     *
     * @param data                 the email to be encrypted
     *
     * @return the encrypted mail
     */
    public String encryptMail(String data)
            throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        return securityLibraryEncryptMail(data);
    }

    /**
     * Enumerate the available client authentication certificates, provided by MyID software key store
     *
     * @return an array of certificates with their associated friendly name
     */
    @Nullable
    public CertificateData[] enumerateCertificates() throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        return securityLibraryEnumerateCertificates();
    }

    /**
     * Retrieve the relevant information for the supported best certificate to be used on an application
     * provided client certificate authentication request
     *
     * This data can be used by the client application to perform the same operations using the
     * encapsulated data as would be done with the data from a Java Keystore
     *
     * @param request              Contains details needed to help find a matching client certificate
     *
     * @return an instance of the ClientCredentialData
     */
    @Nullable
    public ClientCredentialData getClientCredential(
        @Nullable ClientCertRequest request) throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        // The request argument is ignored; selection depends only on the CLIENT_AUTH credential
        // flag.
        return (ClientCredentialData) securityLibraryGetClientCredentialFromMideriaKeyStore(Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.CLIENT_AUTH)));
    }

    /**
     * Retrieve the relevant information for the supported best certificate to be used on an application
     * provided client certificate authentication request.
     *
     * This variant of the method will select a specific certificate thumbprint for use rather than
     * performing a direct filtering and then only retrieving one (or none) with this restriction.
     * The potential use case for this method is where the certificates are being fetched and a user
     * chooses one to use at an application level prior to it being utilized
     *
     * This data can be used by the client application to perform the same operations using the
     * encapsulated data as would be done with the data from a Java Keystore
     *
     * @param request              Contains details needed to help find a matching client certificate
     * @param thumbprint           The thumbprint of an explicitly chosen certificate to return
     *
     * @return an instance of the ClientCredentialData
     */
    @Nullable
    public ClientCredentialData getClientCredentialWithThumbprint(
            @Nullable ClientCertRequest request,
            byte[] thumbprint) throws NotRunningOnBackgroundThreadException {
        backgroundThreadCheck();
        // The request argument is ignored; only the thumbprint selects the credential.
        return (ClientCredentialData) securityLibraryGetClientCredentialFromMideriaKeystoreWithThumbprint(thumbprint);
    }

    /**
     * Set the type of identity source which will be used to access user credentials
     *
     * @param source        The identity source preference to use for authentication
     */
    public void identitySource(SecurityLibraryIdentitySourcePreference source) {
        securityLibraryIdentitySourcePreference(source.getValue());
    }

    public boolean isCardPresent() {
        return securityLibraryIsCardPresent();
    }

    /**
     * Set the logging level to determine the granularity of information logged.
     *
     * @param loggingValue        The logging level to use to determine the granularity of information logged
     */
    public void loggingLevel(SecurityLibraryLogging loggingValue) {
        securityLibraryLoggingLevel(loggingValue.getValue());
    }

    /**
     * Return the number of certificates currently available in the identity source selected
     *
     * @return the number of certificates available from the current credential source
     */
    public int numberOfCertificates() {
        return securityLibraryNumberOfCertificates();
    }

    /**
     * The correct time to call the methods stop is at the end of your implementation of your Activity's onStop method.
     *
     * A typical method outline of your Activity class may look like this:
     *
     * protected void onStart() {
     *     super.onStart();
     *     securityLibrary = MyIDSecurityLibrary.onStart(this);
     * }
     *
     * protected void onStop() {
     *     super.onStop();
     *     securityLibrary.onStop();
     * }
     */
    public void onStop() {
        // Clears the shared instance once every onStart has been matched by an onStop, so any
        // reference the caller still holds then refers to a stopped library.
        destroyLibrary();
    }

    // A single process-wide instance; volatile so reads outside the class lock see a fully
    // constructed object.
    private static volatile MyIDSecurityLibrary _libraryInstance;

    // Number of onStart calls not yet matched by onStop; guarded by the class lock.
    private static int _startCount;

    public MyIDSecurityLibraryCardObserver _observer;

    /* protected from outside instantiation */
    private MyIDSecurityLibrary(Context _context, Context packageContext){
        // Native start-up runs once per instance, when the first onStart creates it.
        securityLibraryOnStart(_context, packageContext);
    }

    private static Lock _observerLock = new ReentrantLock();

    private static void checkContextType(Context _context) throws InvalidContextException {
        // Only an Activity is accepted, so an Application or Service context is rejected.
        if (!(_context instanceof Activity)) {
            String msg = "MyID Security Library requires an Activity but a different context type was passed in";
            MyIDSecurityLibraryPrivate.log(Log.ERROR, msg + ": " + _context.toString());
            throw new InvalidContextException(msg);
        }
    }

    private static MyIDSecurityLibrary createLibrary (Context _context, Context packageContext)
    {
        // Passing a null observer clears any observer set by an earlier onStart.
        return createLibrary(_context, packageContext, null);
    }

    private static MyIDSecurityLibrary createLibrary (Context _context, Context packageContext, MyIDSecurityLibraryCardObserver observer) {
        // The instance is created only once; every call counts a start and applies the observer.
        synchronized (MyIDSecurityLibrary.class) {
            if (_libraryInstance == null) {
                _libraryInstance = new MyIDSecurityLibrary(_context, packageContext);
            }
            _startCount++;
            // Runs even when the instance already existed.
            _libraryInstance._observer = observer;
            return _libraryInstance;
        }
    }

    /**
     * Stops the native library and releases the shared instance.
     */
    private void destroyLibrary() {
        synchronized (MyIDSecurityLibrary.class) {
            if (_startCount > 0 && --_startCount > 0) {
                return;
            }
            // Native stop runs once the last start is matched, even when no instance is currently
            // registered.
            securityLibraryOnStop();   // Calls the native libraries "onStop" method
            if (_libraryInstance != null) {
                // The observer lock is taken so cardStateChange never reads a half-cleared
                // instance.
                _observerLock.lock();
                _libraryInstance = null;
                _observerLock.unlock();
            }
        }
    }

    /**
     * The main point of entry in to the MyIDSecurityLibrary. The correct time to call this method is at the beginning of your
     * implementation of your Activity's onStart method.
     *
     * A typical method outline of your Activity class may look like this:
     *
     * protected void onStart() {
     *     super.onStart();
     *     securityLibrary = MyIDSecurityLibrary.onStart(this);
     * }
     */
    public static MyIDSecurityLibrary onStart(Context context)
            throws InvalidContextException, PackageManager.NameNotFoundException {
        // Uses the caller's own package for the package context.
        return onStart(context, context.getPackageName());

    }

    /**
     * The main point of entry in to the MyIDSecurityLibrary. The correct time to call this method is at the beginning of your
     * implementation of your Activity's onStart method. The observer receives notification of whether a card is
     * present or absent.
     *
     * A typical method outline of your Activity class may look like this:
     *
     * protected void onStart() {
     *     super.onStart();
     *     securityLibrary = MyIDSecurityLibrary.onStart(this, observerObject);
     * }
     */
    public static MyIDSecurityLibrary onStart(Context context, MyIDSecurityLibraryCardObserver observer)
            throws InvalidContextException, PackageManager.NameNotFoundException {
        return onStart(context, observer, context.getPackageName());
    }

    public static MyIDSecurityLibrary onStart(Context context, MyIDSecurityLibraryCardObserver observer, String packageName)
            throws InvalidContextException, PackageManager.NameNotFoundException {
        checkContextType(context);
        // createPackageContext throws NameNotFoundException if the package is not installed; the
        // context type is checked before that.
        return createLibrary(context, context.createPackageContext(packageName, 0), observer);
    }

    public static MyIDSecurityLibrary onStart(Context context, String packageName)
            throws InvalidContextException, PackageManager.NameNotFoundException {
        checkContextType(context);
        return createLibrary(context, context.createPackageContext(packageName, 0));
    }

    /**
     * Sign a given data asynchronously with the credential described by the signing parameters
     *
     *
     * @param data                 the data to be signed
     * @param signingParameters    Contains details about how to perform the signing operation
     * @param authParameters       Contains details on how to authenticate the request
     * @param callback             a callback to notify the client when signing is complete
     */
    public void signData(byte[] data, MyIdSigningParameters signingParameters, MyIdAuthenticationParameters authParameters, ISigningResult callback)
    {
        SignDataHeadlessParameters taskParams = new SignDataHeadlessParameters(data, signingParameters, authParameters, callback);
        // The result comes back only through the callback; no background-thread check is made
        // because the work runs on an AsyncTask.
        new SignDataHeadlessTask().execute(taskParams);
    }

    /**
     * Sign a given data with the default signing credential
     *
     *
     * @param data                 the data to be signed
     *
     * @return the signed data
     */
    public byte[] signData(byte[] data) throws NotRunningOnBackgroundThreadException
    {
        backgroundThreadCheck();
        // Uses the credential flagged for signing; signDataWithAuthCertificate differs only in
        // asking for CLIENT_AUTH.
        return securityLibrarySignData(data,
                Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.SIGN)));
    }

    /**
     * Sign a given data using the pre-configured authentication certificate
     *
     *
     * @param data                 the data to be signed
     *
     * @return the signed data
     */
    public byte[] signDataWithAuthCertificate(byte[] data)
            throws NotRunningOnBackgroundThreadException
    {
            backgroundThreadCheck();
            return securityLibrarySignData(data,
                    Credential.DesiredCredential.get(EnumSet.of(Credential.DesiredCredential.CLIENT_AUTH)));
    }

    /**
     * Sign a given mail.
     *
     * @param data  the email to be signed
     *
     * @return the signed mail
     */
    public String signMail(String data) throws NotRunningOnBackgroundThreadException { backgroundThreadCheck(); return securityLibrarySignMail(data); }

    /**
     * Verifies a given data
     *
     * @param data      the data to be verified
     *
     * @return true if data was successfully verified
     */
    public boolean verifyData(byte[] data) throws NotRunningOnBackgroundThreadException { backgroundThreadCheck(); return securityLibraryVerifyData(data); }

    /**
     * Verify the given mail.
     *
     * @param data     the email to be verified
     *
     * @return true if email was successfully verified
     */
    public boolean verifyMail(String data) throws NotRunningOnBackgroundThreadException { backgroundThreadCheck(); return securityLibraryVerifyMail(data); }

    /**
     * @return  the version number of the underlying native library
     */
    public String versionNumber() {
        return securityLibraryGetVersion();
    }
}
