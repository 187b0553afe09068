/*
 * Imports a password-protected PKCS#12 file, read from a content URI, into the derived-credential
 * keystores. After the file is parsed, credentials already held by CredentialsManager may first be
 * re-registered by thumbprint. Then each key entry's certificate is classified into keystore
 * types. For each type the store is saved, and each successful save records the certificate's
 * thumbprint. A certificate saved under at least one type is inserted with the XTEC provider.
 * Thumbprints are synced at the end, and any of the four caught exception types makes the task
 * return false.
 */
package com.bradaria.pivd.task;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.queue.QueueTask;
import cert.util.X509CertUtil;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.IoUtils;
import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialsframework.certificate.Credentials;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.credentialsframework.certificate.Provider;
import com.bradaria.pivd.AppUtil;
import credentials.manager.CredentialsManager;
import derived.credentials.provider.DerivedCredentialsComponent;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

public class FetchAndStoreXtecCertificateTask extends QueueTask<FetchAndStoreXtecCertificateTask.FetchXtecParams, Void, Boolean> {

    private static final String TAG = "FetchAndStoreXtecCertificateTask";

    public FetchAndStoreXtecCertificateTask(String taskName) {
        super(taskName);
    }

    /**
     * Holds the inputs for one run; doInBackground reads only params[0], and the fields are
     * package-private so the task reads them directly.
     */
    public static class FetchXtecParams {
        public FetchXtecParams(@NonNull Context context, @NonNull Uri uri, @NonNull String password) {
            this.context = context;
            this.uri = uri;
            this.password = password;
        }

        Context context = null;
        Uri uri = null;
        String password = null;
    }

    /**
     * Auto-import of existing credentials needs both activated derived credentials and an enrolled
     * provider value of exactly 4.
     */
    private boolean shouldAutoImport(AppUtil util) {
        return CredentialsHelper.isDcActivated()
                && util.getProviderEnrolled() == 4;
    }

    private void importStoredCredentials(Context context) {
        // Save the thumbprints of stored credentials per keystore type and clear their certificate types.
        CredentialsManager credentialsManager = new CredentialsManager(context);
        List<Credentials> list = credentialsManager.getAll();
        KeyStoreType[] types = KeyStoreType.values();
        for (Credentials credential : list) {
            for (KeyStoreType type : types) {
                // A substring test on the credential's type string, so one credential can match
                // several keystore types and get a thumbprint saved for each.
                if (credential.type.contains(type.getCertType())) {
                    CredentialsHelper.saveThumbprint(type, credential.thumbprint);
                }
            }
            // The cert type is cleared for every stored credential, including one that matched no
            // keystore type.
            credentialsManager.setCertType(credential.thumbprint, "");
        }
    }

    @Override
    protected Boolean doInBackground(FetchXtecParams... params) {
        boolean importSuccessful = false;
        KeyStore pkcs12Store;
        InputStream certStream = null;

        // This application context is what gets cast to DerivedCredentialsComponent below, so the
        // Application object must implement that interface or a ClassCastException escapes the
        // catch.
        Context context = params[0].context.getApplicationContext();
        try {
            certStream = context.getContentResolver().openInputStream(params[0].uri);

            // Parse the PKCS#12 file
            pkcs12Store = KeyStore.getInstance("PKCS12");
            // A wrong password or malformed file fails here with an exception that the catch below
            // turns into false, before any stored credential is touched.
            pkcs12Store.load(certStream, params[0].password.toCharArray());

            if (shouldAutoImport(AppUtil.getInstance(context))) {
                importStoredCredentials(context);
            }

            // Import the certificate of every key entry in the keystore.
            Enumeration<String> e = pkcs12Store.aliases();
            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                // Certificate-only entries are skipped; only aliases holding a private key are
                // imported.
                if (pkcs12Store.isKeyEntry(alias)) {
                    Certificate cert = pkcs12Store.getCertificate(alias);
                    java.security.cert.X509Certificate jdkCert = X509CertUtil.getX509Certificate(cert);
                    Set<KeyStoreType> ksTypes = X509CertUtil.getKeyStoreType(jdkCert);
                    boolean importSuccess = false;

                    for (KeyStoreType ksType : ksTypes) {
                        // Import certificate into the keystore of each matching type.
                        boolean result = ((DerivedCredentialsComponent) context).getDerivedStore().saveKeyStore(ksType, pkcs12Store);
                        if (result) {
                            CredentialsHelper.saveThumbprint(ksType, X509CertUtil.getThumbPrint(jdkCert));
                        }
                        // True if any type saved, e.g. results false then true for two types give
                        // true, so the certificate is still inserted once.
                        importSuccess = importSuccess || result;
                    }

                    if (importSuccess) {
                        CredentialsHelper.insertCertificate(jdkCert,
                                Provider.XTEC.toString(), alias);
                    }
                }
            }

            // Reached only after every alias was processed without a caught exception, so a failed
            // import leaves thumbprints unsynced.
            CredentialsHelper.syncThumbprints();
            importSuccessful = true;
        } catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            LanriLorLog.error(TAG, "Exception while importing the certificate." + e);
        } finally {
            // Close the certificate stream...
            IoUtils.closeQuietly(certStream);
        }

        // Report the status of the operation...
        return importSuccessful;
    }
}
