/*
 * A bound service that exposes credential operations over a binder to callers that CallerVerifier
 * accepts. onBind gives the binder only to an accepted caller, and every binder method checks the
 * caller again before doing any work. Each operation loads the signature or encryption keystore as
 * PKCS12, reading it from a pipe that a KeyStoreReadTask fills on the task queue. It then either
 * answers from the store's aliases and certificates or queues a cryptographic task that reports to
 * the caller's callback. Checked exceptions become RemoteException at the binder boundary, and a
 * queued task that fails closes the caller's descriptor with an error message.
 */
package com.bradaria.credentialsframework.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Base64;

import androidx.annotation.Nullable;

import app.queue.FailureListener;
import app.queue.TaskQueueManager;
import com.lanrilor.sdk.p2p.CallerVerifier;
import com.lanrilor.util.LanriLorLog;
import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialext.connector.CipherCallback;
import com.bradaria.credentialext.connector.SecurityProviderService;
import com.bradaria.credentialext.connector.SignatureCallback;
import derived.credentials.provider.DerivedCredentialsComponent;
import shared.credentials.manager.task.KeyStoreReadTask;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SecurityProviderAIDLService extends Service {
    /**
     * The format used to parse the bytes that KeyStoreReadTask writes, whichever keystore type was
     * requested.
     */
    private static final String KEYSTORE_TYPE = "PKCS12";
    private static final String SERVICE_TAG = "SecurityProviderService";
    private static final String AIDL_TAG = "SecurityProviderAIDLService";

    /**
     * Returning null gives a rejected caller no binder, so it never receives the interface.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if(isCallerAllowed()) {
            return binder.asBinder();
        }
        return null;
    }

    /**
     * Each method turns checked exceptions into RemoteException, the only checked exception a
     * binder method can report. A SecurityException from enforceCallerAllowed is passed back to
     * the caller as it is. A NoSuchAlgorithmException from loadKeyStore arrives as an
     * IllegalArgumentException and is not caught here.
     */
    final SecurityProviderService.SecurityProviderServiceStub binder = new SecurityProviderService.SecurityProviderServiceStub(){

        @Override
        public List<String> listKeyAliases(String type) throws RemoteException {
            enforceCallerAllowed();
            try {
                return getEncryptionCertificateChain(type);
            } catch (CertificateException | IOException | KeyStoreException e) {
                throw new RemoteException("could not get signing certificate: " + e.getLocalizedMessage());
            }
        }

        @Override
        public List<String> listProviders() throws RemoteException {
            enforceCallerAllowed();
            try {
                return getSignatureAliases();
            } catch (CertificateException | KeyStoreException | IOException e) {
                throw new RemoteException("could not get aliases for signing: " + e.getLocalizedMessage());
            }
        }

        @Override
        public byte[] getSecret(String type) throws RemoteException {
            enforceCallerAllowed();
            try {
                return getEncryptionCertificate(type);
            } catch (CertificateException | IOException | KeyStoreException e) {
                throw new RemoteException("could not get signing certificate: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void decrypt(byte[] contents, String alias, final ParcelFileDescriptor descriptor, CipherCallback decryptCipherCallback) throws RemoteException {
            enforceCallerAllowed();

            try {
                SecurityProviderAIDLService.this.encrypt(contents, alias, descriptor, decryptCipherCallback);
            } catch (IOException | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RemoteException("could not sign: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void encrypt(String alias, String transformation, final ParcelFileDescriptor descriptor, CipherCallback cipherCallback) throws RemoteException {
            enforceCallerAllowed();
            try {
                SecurityProviderAIDLService.this.decrypt(alias,transformation, descriptor, cipherCallback);
            } catch (CertificateException | IOException | KeyStoreException e) {
                throw new RemoteException("could not sign: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void sign(String type, final ParcelFileDescriptor descriptor, SignatureCallback signatureCallback) throws RemoteException {
            enforceCallerAllowed();
            try {
                SecurityProviderAIDLService.this.sign(type, descriptor, signatureCallback);
            } catch (CertificateException | IOException | KeyStoreException e) {
                throw new RemoteException("could not sign: " + e.getLocalizedMessage());
            }
        }

        @Override
        public List<String> listAlgorithms() throws RemoteException {
            enforceCallerAllowed();
            try {
                return getEncryptionAliases();
            } catch (CertificateException | KeyStoreException | IOException e) {
                throw new RemoteException("could not get aliases for encryption: " + e.getLocalizedMessage());
            }
        }

        @Override
        public List<String> listCertificates(String type) throws RemoteException {
            enforceCallerAllowed();
            try {
                return getSignatureCertificateChain(type);
            } catch (CertificateException | IOException | KeyStoreException e) {
                throw new RemoteException("could not get signing certificate: " + e.getLocalizedMessage());
            }
        }

        @Override
        public byte[] getCertificate(String type) throws RemoteException {
            enforceCallerAllowed();
            try {
                return getSignatureCertificate(type);
            } catch (CertificateException | IOException | KeyStoreException e) {
                throw new RemoteException("could not get signing certificate: " + e.getLocalizedMessage());
            }
        }

    };

    /**
     * The application object must implement DerivedCredentialsComponent, or the cast throws
     * ClassCastException. This password opens the loaded keystores and is also handed to the
     * signing and decrypting tasks.
     */
    public char[] getKeyStorePassword(){
        return ((DerivedCredentialsComponent) getApplicationContext()).getDerivedStore().getPassword();
    }

    @Nullable
    private List<String> getAliases(String type) throws CertificateException, IOException, KeyStoreException {
        try {
            KeyStore keyStore = loadKeyStore(type);
            Enumeration aliases = keyStore.aliases();
            List<String> result = new ArrayList<String>();
            while(aliases.hasMoreElements()) {
                result.add((String) aliases.nextElement());
            }
            return result;

        } catch (KeyStoreException | IOException | CertificateException e) {
            LanriLorLog.error(SERVICE_TAG, "exception in parsing keystore ", e);
            throw e;
        }
    }

    /**
     * Used by both onBind and enforceCallerAllowed; each rejected package is logged by name.
     */
    private boolean isCallerAllowed(){
        String callingPackage = CallerVerifier.getCallingPackage(getApplicationContext());
        boolean isCallerAllowed = CallerVerifier.isCallerAllowed(callingPackage, getApplicationContext());
        if(!isCallerAllowed){
            LanriLorLog.error(SERVICE_TAG, "application is not permitteed access " + callingPackage);
        }
        return isCallerAllowed;
    }

    /**
     * Throws instead of returning false, so every binder method stops before touching a keystore.
     */
    private void enforceCallerAllowed() {
        if(!isCallerAllowed()) {
            throw new SecurityException("caller is not permitted");
        }
    }

    public List<String> getEncryptionAliases() throws CertificateException, KeyStoreException, IOException {
        return getAliases(KeyStoreType.ENCRYPTION.getTypeName());
    }

    public List<String> getSignatureAliases() throws CertificateException, KeyStoreException, IOException {
        return getAliases(KeyStoreType.SIGNATURE.getTypeName());
    }

    /**
     * The KeyStoreReadTask, queued under a fixed name, is given the write end of a fresh pipe,
     * while this thread parses the read end in load. The read end is always closed here, and the
     * write end belongs to the task. A NoSuchAlgorithmException becomes an unchecked
     * IllegalArgumentException; the other failures are logged and rethrown.
     */
    private KeyStore loadKeyStore(String type) throws CertificateException, IOException, KeyStoreException{

        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
            ParcelFileDescriptor.AutoCloseOutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
            ParcelFileDescriptor.AutoCloseInputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);

            try {
                TaskQueueManager.getInstance().submitCallable("SecurityProviderAIDLService", new KeyStoreReadTask(getApplicationContext(), type, os));
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
                keyStore.load(is, getKeyStorePassword());
                return keyStore;
            } finally {
                is.close();
            }
        } catch (IOException | KeyStoreException | CertificateException e) {
            LanriLorLog.error(SERVICE_TAG, "exception in loading keystore ", e);
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("no such algorithm",e);
        }

    }

    /**
     * Loads the signature keystore on the calling binder thread, so a load failure is thrown to
     * the binder method. It then queues the signing under a name that is unique to this service
     * instance, and attaches a listener that handles task failure.
     */
    private void sign(String type, final ParcelFileDescriptor descriptor, SignatureCallback signatureCallback) throws CertificateException, IOException, KeyStoreException {
        KeyStore keyStore = loadKeyStore(KeyStoreType.SIGNATURE.getTypeName());
        TaskQueueManager.getInstance()
                .submitCallable("SecurityProviderAIDLService-" + hashCode(), new SignatureCallable(keyStore, type, descriptor, signatureCallback, getKeyStorePassword()))
                .addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            // closeWithError lets a peer holding the other end of a reliable
                            // descriptor see this failure message rather than a plain end of
                            // stream.
                            descriptor.closeWithError("sign:onFailure: " + e.getLocalizedMessage());
                        } catch (IOException e1) {
                            LanriLorLog.error(SERVICE_TAG, "sign: could not close source after failure", e1);
                        }
                    }
                });

    }

    /**
     * type is looked up as an alias, and an alias with no certificate yields null. Encoding errors
     * are logged and also yield null, while load failures are thrown.
     */
    private byte[] getSignatureCertificate(String type) throws CertificateException, IOException, KeyStoreException {
        KeyStore store = loadKeyStore(KeyStoreType.SIGNATURE.getTypeName());
        byte[] result = null;
        try {
            X509Certificate certificate = (X509Certificate) store.getCertificate(type);
            result = certificate == null ? null : certificate.getEncoded();
        } catch (KeyStoreException | CertificateEncodingException e) {
            LanriLorLog.error(SERVICE_TAG, "could not get signing certificate", e);
        }
        return result;
    }

    private byte[] getEncryptionCertificate(String type) throws CertificateException, IOException, KeyStoreException  {
        KeyStore store = loadKeyStore(KeyStoreType.ENCRYPTION.getTypeName());
        byte[] result = null;
        try {
            X509Certificate certificate = (X509Certificate) store.getCertificate(type);
            result = certificate == null ? null : certificate.getEncoded();
        } catch (KeyStoreException | CertificateEncodingException e) {
            LanriLorLog.error(SERVICE_TAG, "could not get signing certificate", e);
        }
        return result;
    }

    /**
     * Returns each certificate of the chain under alias type in order, Base64-encoded with
     * Base64.DEFAULT, which adds line breaks inside and at the end of each string. No chain gives
     * an empty list. An encoding failure is logged, and the certificates encoded up to that point
     * are returned.
     */
    private List<String> getSignatureCertificateChain(String type) throws CertificateException, IOException, KeyStoreException {
        List<String> result = new ArrayList<>();
        KeyStore store = loadKeyStore(KeyStoreType.SIGNATURE.getTypeName());
        try {
            Certificate[] certificate = store.getCertificateChain(type);
            if(certificate == null) {
                return result;
            }
            for(Certificate value: certificate){
                String encodedCert = Base64.encodeToString(value.getEncoded(), Base64.DEFAULT);
                result.add(encodedCert);
            }
        } catch (KeyStoreException | CertificateEncodingException e) {
            LanriLorLog.error(SERVICE_TAG, "could not get signing certificate", e);
        }
        return result;
    }

    /**
     * Works like getSignatureCertificateChain, but on the encryption keystore, and casts each
     * entry to X509Certificate before encoding it.
     */
    private List<String> getEncryptionCertificateChain(String type) throws CertificateException, IOException, KeyStoreException {
        List<String> result = new ArrayList<>();
        KeyStore store = loadKeyStore(KeyStoreType.ENCRYPTION.getTypeName());
        try {
            Certificate[] certificate = store.getCertificateChain(type);
            if(certificate == null) {
                return result;
            }
            for(Certificate value: certificate){
                X509Certificate cert = (X509Certificate)value;
                String encodedCert = Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);
                result.add(encodedCert);
            }
        } catch (KeyStoreException | CertificateEncodingException e) {
            LanriLorLog.error(SERVICE_TAG, "could not get signing certificate", e);
        }
        return result;
    }

    /**
     * Loads no keystore; contents, alias, destination and the callback go unchanged to a
     * CipherEncryptCallable on the per-instance queue. If the task fails, destination is closed
     * with an error so the caller sees it.
     */
    private void encrypt(byte[] contents, String alias, final ParcelFileDescriptor destination, CipherCallback encryptCipherCallback) throws IOException, NoSuchAlgorithmException, InvalidKeyException {
        TaskQueueManager.getInstance().submitCallable("SecurityProviderAIDLService-" + hashCode(), new CipherEncryptCallable(contents, alias, destination, encryptCipherCallback))
                .addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            destination.closeWithError("encrypt:onFailure: " + e.getLocalizedMessage());
                        } catch (IOException ioe) {
                            LanriLorLog.error(SERVICE_TAG, "encrypt: could not close source after failure", ioe);
                        }
                    }
                });
    }

    /**
     * Loads the encryption keystore before queueing, so a load failure is thrown to the binder
     * method instead of reaching decryptCipherCallback. The CipherCallable receives the password
     * from getKeyStorePassword to unlock the key entry and takes ownership of source.
     */
    private void decrypt(String alias, String transformation, final ParcelFileDescriptor source, CipherCallback decryptCipherCallback) throws CertificateException, IOException, KeyStoreException {
        KeyStore keyStore = loadKeyStore(KeyStoreType.ENCRYPTION.getTypeName());
        TaskQueueManager.getInstance()
                .submitCallable("SecurityProviderAIDLService-" + hashCode(), new CipherCallable(keyStore, alias, transformation, source, decryptCipherCallback, getKeyStorePassword()))
                .addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            source.closeWithError("decrypt:onFailure: " + e.getLocalizedMessage());
                        } catch (IOException ioe) {
                            LanriLorLog.error(SERVICE_TAG, "decrypt: could not close source after failure", ioe);
                        }
                    }
                });
    }
}
