/*
 * Parses each Mideria keychain entry's in-memory PKCS#12 bytes with that entry's password. Every
 * alias's certificate, not only those of key entries, is classified into keystore types. The whole
 * store is saved into each matching derived keystore, and the thumbprint is recorded for each
 * successful save. A certificate saved at least once is inserted with the MIDERIA provider.
 */
package com.bradaria.pivd.task;

import android.content.Context;

import androidx.annotation.NonNull;

import app.queue.QueueTask;
import cert.util.X509CertUtil;
import com.lanrilor.util.LanriLorLog;
import com.mideria.KeychainEntry;
import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.credentialsframework.certificate.Provider;
import derived.credentials.provider.DerivedCredentialsComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * Background task that parses each Mideria keychain entry as PKCS#12 and imports its
 * certificates into the derived credential keystores; returns false on the first entry that fails.
 */
public class ImportMideriaCertificateTask extends QueueTask<ImportMideriaCertificateTask.ImportMideriaParams, Void, Boolean> {

    private static final String TAG = "ImportMideriaCertificateTask";

    public ImportMideriaCertificateTask(String taskName) {
        super(taskName);
    }

    public static class ImportMideriaParams {

        public ImportMideriaParams(@NonNull Context context, @NonNull List<KeychainEntry> keychainEntries) {
            this.context = context;
            this.keychainEntries = keychainEntries;
        }

        Context context = null;
        List<KeychainEntry> keychainEntries = null;
    }

    @Override
    protected Boolean doInBackground(ImportMideriaParams... params) {
        Context context = params[0].context.getApplicationContext();

        // Entries are handled in list order; an empty list returns true, and a failure stops the
        // loop, leaving earlier entries imported.
        for (KeychainEntry ks : params[0].keychainEntries) {
            KeyStore pkcs12Store;
            ByteArrayInputStream is;
            try {
                // Parse the PKCS#12 file
                pkcs12Store = KeyStore.getInstance("PKCS12");
                is = new ByteArrayInputStream(ks.PKCS12Data);
                pkcs12Store.load(is, ks.Password.toCharArray());

                // Now loop round the aliases and import each certificate
                Enumeration<String> e = pkcs12Store.aliases();
                while (e.hasMoreElements()) {
                    String alias = e.nextElement();

                    // No isKeyEntry check here, so trusted-certificate aliases are classified and
                    // saved too.
                    java.security.cert.X509Certificate cert = X509CertUtil.getX509Certificate(pkcs12Store.getCertificate(alias));

                    Set<KeyStoreType> ksTypes = X509CertUtil.getKeyStoreType(cert);
                    boolean added = false;
                    for (KeyStoreType ksType : ksTypes) {
                        // Import certificate into the keystore of each matching type.
                        boolean result = ((DerivedCredentialsComponent) context.getApplicationContext()).getDerivedStore().saveKeyStore(ksType, pkcs12Store);
                        if (result) {
                            CredentialsHelper.saveThumbprint(ksType, X509CertUtil.getThumbPrint(cert));
                        }
                        // Set once any type saves, so the certificate is inserted a single time
                        // however many stores accepted it.
                        added = added || result;
                    }
                    if (added) {
                        CredentialsHelper.insertCertificate(cert, Provider.MIDERIA.toString(), alias);
                    }
                }
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
                LanriLorLog.error(TAG, "Error while saving mideria credentials to pivd keystore.", ex);
                // Returning here skips the remaining keychain entries, not only the rest of this
                // one.
                return false;
            }
        }
        return true;
    }
}
