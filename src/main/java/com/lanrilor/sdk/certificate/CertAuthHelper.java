package com.lanrilor.sdk.certificate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.configuration.TypedSettings;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.storage.CertificateMigrator;
import com.lanrilor.storage.SDKKeyStore;
import com.lanrilor.util.LanriLorLog;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import app.queue.TaskCallback;
import app.queue.TaskQueueManager;

import org.koin.java.KoinJavaComponent;

public class CertAuthHelper {
    private static final String LOG_TAG = "CertAuth";
    public static final String DERIVED_CREDENTIALS = "DerivedCredentials";
    public static final String FETCH_CERTIFICATE_TASK = "FetchCertificate";

    /**
     * Launch a prompt to the user to select a client certificate to use for the connection
     *
     * @param context    Activity context to use for the prompt
     * @param webRequest An object (WebView ClientCertRequest or WebViewClient) that can handle the request
     */
    static public void launchClientCertChooser(final Context context, final Object webRequest) {
        // The context must be an Activity or this cast throws ClassCastException; the callback
        // runs on a KeyChain thread, not the caller's.
        KeyChain.choosePrivateKeyAlias((Activity) context, (alias) -> handleKeyChainAlias(alias, context, webRequest), new String[0], null, "localhost", -1, "tomcat");
    }

    /**
     * Handle a pkcs12 keyStore, such as from derived credentials
     *
     * @param keyStore   The keyStore
     * @param webRequest An object (WebView ClientCertRequest or WebViewClient) that can handle the request
     */
    public static void handleKeyStoreAuth(KeyStore keyStore, Object webRequest) {
        if (keyStore == null || webRequest == null) {
            return;
        }
        try {
            PrivateKey privateKey = null;
            X509Certificate[] chain = null;
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    // The null protection parameter only works for key stores whose entries need
                    // no password.
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                    privateKey = entry.getPrivateKey();
                    // The cast assumes the chain is made up of X.509 certificates.
                    chain = (X509Certificate[]) entry.getCertificateChain();
                    break;
                }
            }
            if (privateKey != null && chain != null) {
                // The chain from the entry is taken to be non-empty.
                String proceedMessage = "Proceeding with Cert " + chain[0].getSubjectDN();
                proceedWithCertificate(webRequest, chain, privateKey);
            } else {
                // we don't have an appropriate cert.  Cancel the request
                cancelCertRequest(webRequest);
            }
        } catch (Exception ex) {
            LanriLorLog.error(LOG_TAG, "exception while handling authentication", ex);
            cancelCertRequest(webRequest);
        }
    }

    /**
     * Cancel a web request because we don't have a client cert
     *
     * @param webRequest An object (WebView ClientCertRequest or WebViewClient) that can handle the request
     */
    @SuppressLint("NewApi")
    public static void cancelCertRequest(Object webRequest) {
        // Objects of any other type are ignored silently.
        if (webRequest instanceof ClientCertRequestHandler) {
            ((ClientCertRequestHandler) webRequest).cancel();
        } else if (webRequest instanceof ClientCertRequest) {
            ((ClientCertRequest) webRequest).cancel();
        }
    }

    /**
     * Remove the certificate stored under the IA cert alias from the SDK key store.
     */
    public static void clearAuthAlias() {
        SDKKeyStore keyStore = getSdkContext().getKeyStore();
        String authAlias = getAuthAlias();
        if (!TextUtils.isEmpty(authAlias)) {
            keyStore.remove(authAlias);
        }
    }

    /**
     * Check for a certificate and return a keyStore, refetching cert if necessary
     *
     * @param context activity context for loading resources
     * @param fetch   true if we should force a fetch for a new certificate
     * @return the stored KeyStore, or null if there is no alias or no certificate available
     */
    @WorkerThread
    public static synchronized KeyStore getOrFetchKeyStore(@NonNull Context context, boolean fetch) {
        if (!CertAuthHelper.hasAuthAlias()) {
            return null;
        }
        if (!fetch) {
            KeyStore keyStore = getStoredKeyStore();
            if (keyStore != null) {
                return keyStore;
            }
        }
        // A fetch error is only logged; the stored key store is still returned, and it may be null
        // or an old certificate.
        CertificateManager certificateManager = KoinJavaComponent.get(CertificateManager.class);
        try {
            certificateManager.fetchCertificateForced(context, certificateManager.getCertificateDetails(getAuthAlias()), true);
        } catch (LanriLorSDKException ex) {
            LanriLorLog.error(LOG_TAG, "Exception while refetchtching IA certificate " + ex.getStatusCode(), ex);
        }
        return getStoredKeyStore();
    }

    /**
     * Fetch the IA certificate whose issuer matches the stored auth alias
     *
     * @param context           activity context for loading resources
     * @param resultCallback    callback for the result
     * @param consoleProperties Console properties
     */
    public static void fetchCertificates(@NonNull final Context context, final SdkContextOperations.ResultCallback resultCallback, final TypedSettings consoleProperties) {
        SdkContextOperations operations = new SdkContextOperations();
        if (!hasAuthAlias()) {
            return;
        }
        String authAlias = getAuthAlias();
        List<Bundle> certificatesV2 = consoleProperties.getBundleList("CertificatesV2");
        if (certificatesV2.isEmpty()) {
            return;
        }
        for (Bundle bundle : certificatesV2) {
            String certificateId = bundle.getString("CertificateIssuer");
            // Falls back to ConfigurationGroupID when an entry names no issuer.
            if (certificateId == null) {
                certificateId = bundle.getString("ConfigurationGroupID");
            }
            final String certIssuer = certificateId;
            final String certToken = bundle.getString("IssuerToken");
            final String certSource = bundle.getString("CertificateSource");
            // Only the first bundle whose issuer equals the auth alias is fetched; the method
            // returns right after posting it.
            if (authAlias.equals(certIssuer)) {
                TaskQueueManager.getInstance().submitCallable(FETCH_CERTIFICATE_TASK, () -> {
                    CertificateFetchDetails details = new CertificateFetchDetails(certIssuer, certSource, certIssuer, certToken);
                    CertificateManager certificateManager = KoinJavaComponent.get(CertificateManager.class);
                    return certificateManager.fetchCertificateForced(context, details, true);
                }).addListener(new TaskCallback<CertificateFetchResult>() {
                    @Override
                    public void onSuccess(CertificateFetchResult model) {
                        // Status 0 is reported with whatever key store is stored now, which may be
                        // null.
                        resultCallback.onResult(0, getStoredKeyStore());
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        LanriLorSDKException lanriLorSdkException;
                        if (exception instanceof LanriLorSDKException) {
                            lanriLorSdkException = (LanriLorSDKException) exception;
                        } else {
                            // Exceptions that are not SDK exceptions are mapped to a generic
                            // unexpected-exception code.
                            lanriLorSdkException = new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION);
                        }
                        resultCallback.onError(lanriLorSdkException);
                    }
                });
                return;
            }
        }
    }

    /**
     * Once an alias has been chosen from either a keychain or a keystore, we can ask for the certificate and provide the result to the original object
     *
     * @param alias the alias chosen in the prompt
     */
    private static void handleKeyChainAlias(String alias, Context context, Object webRequest) {
        try {
            X509Certificate[] chain = alias == null ? null : KeyChain.getCertificateChain(context, alias);

            if (chain == null) {
                cancelCertRequest(webRequest);
            } else {
                PrivateKey privateKey = KeyChain.getPrivateKey(context, alias);
                proceedWithCertificate(webRequest, chain, privateKey);
            }
        } catch (KeyChainException | InterruptedException e) {
            LanriLorLog.error(LOG_TAG, "Unable to do cert auth from keychain ", e);
            cancelCertRequest(webRequest);
        }
    }

    /**
     * Get the alias for the stored certificate
     *
     * @return the alias for the stored certificate
     */
    private static String getAuthAlias() {
        // An empty string stands for "no alias configured", as checked by hasAuthAlias.
        return getSdkContext().getConsolePreferences().getString("awIACertAuthAlias", "");
    }

    /**
     * Return the KeyStore if there is a stored certificate.
     *
     * @return keyStore if a certificate is stored for the alias, null otherwise
     */
    public static KeyStore getStoredKeyStore() {
        SDKKeyStore sdkKeyStore = getSdkContext().getKeyStore();
        String authAlias = getAuthAlias();
        if (!TextUtils.isEmpty(authAlias)) {
            boolean hasClientCert = sdkKeyStore.contains(authAlias);
            if (hasClientCert) {
                try {
                    // Builds a new PKCS12 store from the SDK key store entry on each call; key
                    // store errors are logged and give null.
                    KeyStore p12 = KoinJavaComponent.get(CertificateMigrator.class).createPkcs12KeyStore(authAlias);
                    if (p12 != null) {
                        return p12;
                    }
                } catch (CertificateException e) {
                    LanriLorLog.logException(LOG_TAG, e);
                } catch (KeyStoreException e) {
                    LanriLorLog.logException(LOG_TAG, e);
                }
            }
        }
        return null;
    }

    private static SDKContext getSdkContext() {
        return KoinJavaComponent.get(SDKContext.class);
    }

    /**
     * @return true if we have an alias (we may or may not actually have a cert stored)
     */
    public static boolean hasAuthAlias() {
        return !TextUtils.isEmpty(getAuthAlias());
    }

    /**
     * Provide the certificate and privateKey to a web request
     *
     * @param webRequest An object (WebView ClientCertRequest or WebViewClient) that can handle the request
     * @param chain      The certificate chain
     * @param privateKey The private key
     */
    @SuppressLint("NewApi")
    public static void proceedWithCertificate(Object webRequest, X509Certificate[] chain, PrivateKey privateKey) {
        if (webRequest instanceof ClientCertRequestHandler) {
            ((ClientCertRequestHandler) webRequest).proceed(privateKey, chain);
        } else if (webRequest instanceof ClientCertRequest) {
            ((ClientCertRequest) webRequest).proceed(privateKey, chain);
        }
    }
}
