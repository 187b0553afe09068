/*
 * Activates an Entrust smart credential on a queue worker and turns its PIV key and certificate
 * pairs into derived-credential keystores. doInBackground builds the activation parameters,
 * creates and activates the credential, and stores the returned PIN. It then saves one PKCS12
 * keystore per authentication, encryption and signature slot, recording thumbprints and
 * certificates through CredentialsHelper. When no signature keystore results but the
 * authentication certificate allows digital signatures, the authentication entry is copied into
 * the signature slot. A key, certificate or activation failure clears the derived store, deletes
 * the new credential and rethrows unchecked; on success every other stored smart credential is
 * deleted.
 */
package com.bradaria.pivd.task;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.solrator.identityGuard.mobilesc.sdk.ActivateParms;
import com.solrator.identityGuard.mobilesc.sdk.ActivateResult;
import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.credentialsframework.certificate.KeyUsage;
import com.bradaria.credentialsframework.certificate.Provider;
import com.bradaria.pivd.auth.SmartCredentialInitializer;
import cert.util.X509CertUtil;
import derived.credentials.provider.DerivedCredentialsComponent;
import derived.credentials.provider.DerivedCredentialsStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.queue.QueueTask;

/**
 * The result is true on success; failures never return false but surface as a RuntimeException
 * thrown from doInBackground.
 */
public class EntrustCertificateImportTask extends QueueTask<EntrustCertificateImportTask.ImportParams, Void, Boolean> {

    public EntrustCertificateImportTask(String name) {
        super(name);
    }

    private static final String TAG6 = "ImportEntrustCertificateTask";

    /**
     * Holds the five inputs for one import; the fields are package-visible and are read only by
     * doInBackground.
     */
    public static class ImportParams {
        Context context;
        String credentialName;
        String registrationPassword;
        String providerUrl;
        String smartCredentialId;

        public ImportParams(@NonNull Context context, @NonNull String credentialName, @NonNull String registrationPassword, @NonNull String providerUrl, @NonNull String smartCredentialId) {
            this.context = context;
            this.credentialName = credentialName;
            this.registrationPassword = registrationPassword;
            this.providerUrl = providerUrl;
            this.smartCredentialId = smartCredentialId;
        }
    }


    @Override
    protected Boolean doInBackground(ImportParams... importParams) {
        // Only the first params element is read. The application context is used because it is
        // cast below to DerivedCredentialsComponent, so the application class must implement that
        // interface or the cast throws ClassCastException.
        Context context = importParams[0].context.getApplicationContext();
        String credentialName = importParams[0].credentialName;
        String registrationPassword = importParams[0].registrationPassword;
        String providerUrl = importParams[0].providerUrl;
        String smartCredentialId = importParams[0].smartCredentialId;

        SmartCredentialProvider smartCredentialProvider = SmartCredentialInitializer.getProvider(context);

        ActivateParms activateParms;
        SmartCredentialStore smartCredentialStore = SmartCredentialStore.getInstance(context);
        SmartCredential smartCredential = null;
        DerivedCredentialsStore derivedCredentialsStore = ((DerivedCredentialsComponent) context).getDerivedStore();
        ActivateResult activateResult;

        try {
            activateParms = createActivateParms(context, registrationPassword, smartCredentialId);
            smartCredential = smartCredentialStore.createSmartCredential(context, credentialName);
            smartCredential.setProviderUrl(providerUrl);
            smartCredentialProvider.loadSmartCredential(smartCredential, context);
            activateResult = smartCredentialProvider.activateSmartCredential(activateParms, context, true);
            String pin = activateResult.getPin();
            // The PIN returned by activation is kept under "CurrentPin" in the app's encrypted
            // preferences.
            SDKContextHolder.getInstance().getAppPreferences().edit().putString("CurrentPin", pin).apply();


            // Only these three PIV slots are requested; the result maps each slot to pairs of
            // certificate-byte lists and private-key-byte lists.
            List<PIVKeyAndCertType> piv_types = Arrays.asList(PIVKeyAndCertType.PIV_AUTH, PIVKeyAndCertType.ENCRYPT, PIVKeyAndCertType.DIGITAL_SIGN);
            Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> pairMap = smartCredential.getPIVKeyAndCertPairsWithTypes(piv_types);

            for (Map.Entry<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> entry : pairMap.entrySet()) {
                KeyStoreType keyStoreType = KeyStoreType.UNKNOWN;
                X509Certificate x509Certificate = null;
                PIVKeyAndCertType pivKeyAndCertType = entry.getKey();
                // Translates the PIV slot into the derived-credential keystore type; the default
                // branch skips any other slot, so nothing is stored or registered for it.
                switch (pivKeyAndCertType) {
                    case PIV_AUTH:
                        keyStoreType = KeyStoreType.AUTHENTICATION;
                        break;
                    case ENCRYPT:
                        keyStoreType = KeyStoreType.ENCRYPTION;
                        break;
                    case DIGITAL_SIGN:
                        keyStoreType = KeyStoreType.SIGNATURE;
                        break;
                    default:
                        continue;
                }

                Map<List<byte[]>, List<byte[]>> listMapEntry = entry.getValue();
                // For each certificate and key list pair, a keystore is built under the type's
                // alias and saved; only a successful save records that certificate's thumbprint
                // for the type.
                for (Map.Entry<List<byte[]>, List<byte[]>> listEntry : listMapEntry.entrySet()) {
                    List<byte[]> certList = listEntry.getKey();
                    List<byte[]> pkeyList = listEntry.getValue();
                    String entryName = keyStoreType.getAlias();
                    KeyStore mKeyStore = buildKeyStore(entryName, pkeyList, certList);
                    if (derivedCredentialsStore.saveKeyStore(keyStoreType, mKeyStore)) {
                        // x509Certificate keeps the certificate of the last successful save in
                        // this slot, so with several pairs only the last one is inserted below.
                        x509Certificate = (X509Certificate) mKeyStore.getCertificate(entryName);
                        CredentialsHelper.saveThumbprint(keyStoreType, X509CertUtil.getThumbPrint(x509Certificate));
                    }
                }

                // Still null when no save for this slot succeeded, in which case nothing is
                // registered with the Entrust provider for it.
                if (x509Certificate != null) {
                    CredentialsHelper.insertCertificate(x509Certificate, Provider.ENTRUST.toString(), keyStoreType.getAlias());
                }
            }

            // The stores are reloaded with the derived store's password, so the checks below use
            // what was actually persisted rather than what pairMap held.
            KeyStore authKeyStore = derivedCredentialsStore.loadKeyStore(KeyStoreType.AUTHENTICATION, derivedCredentialsStore.getPassword());
            if (authKeyStore != null && authKeyStore.size() != 0) {
                KeyStoreType signatureType = KeyStoreType.SIGNATURE;
                KeyStore signKeyStore = derivedCredentialsStore.loadKeyStore(signatureType, derivedCredentialsStore.getPassword());
                // A missing or empty signature keystore, for example when the credential delivered
                // only PIV_AUTH and ENCRYPT pairs, starts the reuse path.
                if (signKeyStore == null || signKeyStore.size() == 0) {
                    X509Certificate x509Certificate = (X509Certificate) authKeyStore.getCertificate(KeyStoreType.AUTHENTICATION.getAlias());
                    List<KeyUsage.KeyUsageType> keyUsageTypeList = X509CertUtil.getKeyUsageType(x509Certificate);
                    // Reuse is allowed only when the authentication certificate's key usage
                    // includes digital signature; otherwise the signature slot stays empty.
                    if (keyUsageTypeList.contains(KeyUsage.KeyUsageType.DIGITAL_SIGNATURE)) {
                        // load(null, null) initialises an empty in-memory store, which KeyStore
                        // requires before setEntry can be called.
                        KeyStore mSignKeyStore = KeyStore.getInstance("PKCS12");
                        mSignKeyStore.load(null, null);
                        // The authentication entry is copied under the signature alias, read and
                        // written with the keystore password.
                        KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(derivedCredentialsStore.getPassword());
                        mSignKeyStore.setEntry(signatureType.getAlias(), authKeyStore.getEntry(KeyStoreType.AUTHENTICATION.getAlias(), protection), protection);
                        if (derivedCredentialsStore.saveKeyStore(signatureType, mSignKeyStore)) {
                            LanriLorLog.info(TAG6, "Authentication credential also used as Signing credential.");
                            CredentialsHelper.saveThumbprint(signatureType, X509CertUtil.getThumbPrint(x509Certificate));
                        }
                    } else {
                        LanriLorLog.info(TAG6, "Authentication credential doesn't have key usage to reuse as Signing credential.");
                    }

                }
            } else {
                LanriLorLog.error(TAG6, "Authentication credential not present in Entrust smart credential.");
            }

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | InvalidKeySpecException | IOException | UnrecoverableEntryException e) {
            LanriLorLog.error(TAG6, "Exception while parsing entries of entrust smart credential." + e.getMessage());
            derivedCredentialsStore.clearCredentials();
            smartCredentialStore.deleteSmartCredential(smartCredential);
            throw new RuntimeException(e);
        } catch (IdentityGuardSCException e) {
            LanriLorLog.error(TAG6, "Exception while activating entrust smart credential." + e.getMessage());
            derivedCredentialsStore.clearCredentials();
            smartCredentialStore.deleteSmartCredential(smartCredential);
            throw new RuntimeException(e);
        }
        LanriLorLog.info(TAG6, "Activation and storing of entrust smart credential success.");
        // Runs only after the whole import succeeded, so a failed import never removes previously
        // stored credentials.
        removeStaleCredentials(context, smartCredential);
        return true;
    }

    /**
     * Deletes every stored credential whose name differs from newCredential's; because the match
     * is by name, an older entry with the same name is kept.
     */
    private void removeStaleCredentials(Context context, SmartCredential newCredential) {
        SmartCredentialStore smartCredentialStore = SmartCredentialStore.getInstance(context);
        for (SmartCredential smartCredential : smartCredentialStore.getSmartCredentials()) {
            if (!smartCredential.getName().equals(newCredential.getName())) {
                String message = "Deleting stale smart credential entry: " + smartCredential.getName();
                smartCredentialStore.deleteSmartCredential(smartCredential);
            }
        }
        String message = "Smart Credential in store: " + SmartCredentialStore.getInstance(context).getSmartCredentials()[0].getName();
    }

    /**
     * The app id is the package name and notifications are off; the registration password and
     * credential id come straight from the caller.
     */
    private ActivateParms createActivateParms(Context context, String registrationPassword, String smartCredentialId) {
        ActivateParms parms = new ActivateParms();
        parms.setAppId(context.getPackageName());
        parms.setDeviceId("deviceId");
        parms.setNotificationsEnabled(false);
        parms.setRegistrationPassword(registrationPassword);
        parms.setSmartCredentialId(smartCredentialId);
        return parms;
    }

    /**
     * Private keys are parsed as PKCS#8 RSA and certificates as X.509, paired by index, so
     * certList needs at least as many entries as privateKeyList. Every pair is written under the
     * same alias, so a later pair replaces an earlier one; an empty key list yields an empty
     * store.
     */
    private KeyStore buildKeyStore(final String alias, final List<byte[]> privateKeyList, final List<byte[]> certList) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {

        KeyStore mKeyStore = KeyStore.getInstance("PKCS12");
        mKeyStore.load(null, null);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        for (int i = 0; i < privateKeyList.size(); i++) {
            byte[] privateByte = privateKeyList.get(i);
            byte[] certByte = certList.get(i);

            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateByte));
            X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certByte));
            mKeyStore.setKeyEntry(alias, privateKey, null, new Certificate[]{x509Certificate});
        }
        return mKeyStore;
    }
}
