/*
 * Loads a derived-credential KeyStore from an external keystore provider and wraps it in a
 * CertificateFetchResult. The constructor installs that provider first in the JCA provider order,
 * so KeyStore.getInstance resolves the derived-credential types to it. fetchCertificate checks, in
 * order, that the provider is configured (code -12), that a stored password exists (-13), and then
 * loads the keystore type chosen from the alias. A null or alias-free keystore, or any load
 * exception, also gives -13. A keystore with at least one alias gives SUCCESS, code 0, and a
 * KeyStoreResponse holding the alias and the keystore.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.lanrilor.sdk.certificate.CertificateFetchResponse;
import com.lanrilor.sdk.certificate.CertificateFetchResult;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.util.LanriLorLog;
import com.bradaria.credentialext.spi.provider.DerivedCredentialsKeyStoreProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class DerivedCredentialFetcher {

    public static final String TAG = "c";
    private final  String alias;
    private DerivedCredentialsKeyStoreProvider provider;
    protected final Context context;


    public DerivedCredentialFetcher(@NonNull  SDKContext credentialInfo, @NonNull String alias) throws IllegalArgumentException {
        this.context = credentialInfo.getContext();
        provider = new DerivedCredentialsKeyStoreProvider();
        // Position 1 is the highest JCA priority. Per the JCA rules, insertProviderAt does not add
        // a provider whose name is already installed, so later instances keep the first
        // registration.
        Security.insertProviderAt(provider, 1);
        this.alias = alias;
    }

    // Maps a certificate alias to the derived credential keystore type.
    @NonNull
    private static String getCredentialNameForAlias(@NonNull String alias) {
        // Only the two exact S/MIME alias strings are special; every other alias, including
        // unknown ones, gets the authentication type.
        switch (alias) {
            case "smimeSigningCertAlias":
                return "BradaRiaDerivedCredentialSignature";
            case "smimeEncryptionCertAlias":
                return "BradaRiaDerivedCredentialEncryption";
            default:
                return "BradaRiaDerivedCredentialAuthentication";
        }
    }

    public CertificateFetchResult fetchCertificate() {
        // The context is handed to the provider statically on every fetch, before any provider
        // query below.
        DerivedCredentialsKeyStoreProvider.setContextRef(context);
        if (!provider.isKeyStoreConfigured()) {
            return new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null,
                    -12, null, null);
        }
        String password = provider.getStoredPassword();
        if (TextUtils.isEmpty(password)) {
            return new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null,
                    -13, null, null);
        }

        CertificateFetchResult fetchResult = null;
        try {
            KeyStore keyStore = loadKeyStore(password);
            // The keystore counts as usable only if it enumerates at least one alias; a loaded but
            // empty keystore is reported the same way as a missing password (-13).
            if (keyStore == null || keyStore.aliases() == null || !keyStore.aliases().hasMoreElements()) {
                fetchResult = new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -13, null, null);
            } else {
                LanriLorLog.info(TAG, "Successfully fetched Certificate " + alias + " from PIVD app");
                fetchResult = new CertificateFetchResult(
                        CertificateFetchResult.Status.SUCCESS,
                        null,
                        0,
                        null,
                        new CertificateFetchResponse.KeyStoreResponse(alias, keyStore)
                );
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            LanriLorLog.error(TAG, "Exception in fetching p12 ", e);
            fetchResult = new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -13, null, null);
        }
        return fetchResult;
    }

    /**
     * Protected so a subclass can supply the keystore without going through the JCA lookup.
     */
    protected KeyStore loadKeyStore(String password) throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
        String keyStoreType = getCredentialNameForAlias(alias);
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // No input stream is passed, so the keystore's contents depend on the provider's
        // implementation; the stored password is the only input given.
        keyStore.load(null, password.toCharArray());
        return keyStore;

    }

    /**
     * Replaces only the instance that fetchCertificate queries; the provider registered with
     * Security in the constructor stays the one that KeyStore.getInstance resolves.
     */
    @VisibleForTesting
    public void setProvider(DerivedCredentialsKeyStoreProvider provider) {
        this.provider = provider;
    }


}
