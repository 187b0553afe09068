/*
 * Reads the certificate list from the SDK settings and fetches each listed certificate through
 * FetchCertificateTask. Successful responses are stored through CertificateMigrator, and the fetch
 * is skipped when the repository already holds a certificate, unless forced. fetchAllCertificates
 * runs the loop on the calling thread, while scheduleCertificateUpdate runs it on the
 * "FetchCertificate" task queue. The fetch and lookup paths throw or return nothing while the SDK
 * context is still IDLE. Trust queries combine the certificate entries of the SDK key store with
 * the platform's default trust store.
 */
package com.lanrilor.sdk.certificate;

import org.koin.java.KoinJavaComponent;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.lanrilor.login.task.FetchCertificateTask;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.storage.CertificateMigrator;
import com.lanrilor.storage.SDKKeyStore;
import com.lanrilor.util.LanriLorLog;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.queue.TaskQueueManager;

/**
 * Fetches and refreshes the certificates the console assigns to this app (the "CertificatesV2"
 * list of the SDK settings) and answers which certificates are trusted.
 */
public class CertificateManager {
    private static final String TAG = "CertificateManager";
    private static final String QUEUE = "FetchCertificate";
    private static final String CERTIFICATES_KEY = "CertificatesV2";

    private final SDKContext sdkContext;

    public CertificateManager(SDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    /**
     * Fetches the certificate; a stored one is reused unless force is set. A successful result is
     * stored under the identity of the details.
     */
    @WorkerThread
    public CertificateFetchResult fetchCertificateForced(@NonNull Context context, @Nullable CertificateFetchDetails details,
                                                         boolean force) throws LanriLorSDKException {
        // Checked before any repository or network work, so an uninitialised SDK fails fast with
        // SDK_CONTEXT_MANAGER_MUST_INIT_FIRST.
        if (sdkContext.getState() == SDKContext.State.IDLE) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        }
        // The identity is the key for both the stored-certificate lookup and the save, so null
        // details or an empty identity are rejected as an invalid argument.
        if (details == null || TextUtils.isEmpty(details.getIdentity())) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }
        CertificateRepository repository = CertificateRepositoryLocator.getInstance().getRepository();
        // Without force, a stored certificate is returned directly: no fetch is made and nothing
        // is saved again.
        if (!force && repository.hasCertificate(details.getIdentity())) {
            return repository.getCertificateForAlias(details.getIdentity());
        }
        CertificateFetchResult result = new FetchCertificateTask(details, true).fetchCertificate();
        // Only a successful result that carries key store JSON is saved. Other results are
        // returned unsaved, so the caller still sees their status. A failed save replaces the
        // result with SDK_CERT_FETCH_FAILED, so the caller never gets a success that was not
        // stored.
        if (result.getStatus() == CertificateFetchResult.Status.SUCCESS && result.getKeyStoreJson() != null) {
            try {
                KoinJavaComponent.get(CertificateMigrator.class).saveCertificateResponse(details.getIdentity(), result.getKeyStoreJson());
            } catch (java.security.GeneralSecurityException | java.io.IOException | org.json.JSONException e) {
                throw new LanriLorSDKException(SDKStatusCode.SDK_CERT_FETCH_FAILED);
            }
        }
        return result;
    }

    /**
     * The fetch details of the console certificate whose issuer (or configuration group) is the
     * alias, or null when the settings name none.
     */
    @Nullable
    public CertificateFetchDetails getCertificateDetails(String alias) {
        // Linear search in settings order, where the first matching identity wins. A null alias
        // matches nothing and yields null.
        for (CertificateFetchDetails details : getConfiguredCertificates()) {
            if (details.getIdentity().equals(alias)) {
                return details;
            }
        }
        return null;
    }

    /**
     * Fetches every certificate the settings list, reusing stored ones; failures are logged and
     * the rest are still fetched.
     */
    @WorkerThread
    public void fetchAllCertificates() {
        fetchAll(false);
    }

    /**
     * Queues a fetch of all listed certificates; with force, stored ones are fetched again.
     */
    public void scheduleCertificateUpdate(boolean force) {
        // Returns at once; the loop runs later on the named queue.
        TaskQueueManager.getInstance().submitRunnable(QUEUE, () -> fetchAll(force));
    }

    private void fetchAll(boolean force) {
        for (CertificateFetchDetails details : getConfiguredCertificates()) {
            try {
                // Each certificate's exception is caught inside the loop, so one failure does not
                // stop the rest. Non-success statuses are only logged.
                CertificateFetchResult result = fetchCertificateForced(sdkContext.getContext(), details, force);
                LanriLorLog.info(TAG, "certificate " + details.getIdentity() + ": " + result.getStatus());
            } catch (LanriLorSDKException e) {
                LanriLorLog.error(TAG, "certificate " + details.getIdentity() + " not fetched", e);
            }
        }
    }

    private List<CertificateFetchDetails> getConfiguredCertificates() {
        List<CertificateFetchDetails> configured = new ArrayList<>();
        // While IDLE the list is empty, so getCertificateDetails returns null and fetchAll does
        // nothing.
        if (sdkContext.getState() == SDKContext.State.IDLE) {
            return configured;
        }
        for (Bundle bundle : sdkContext.getSdkSettings().getBundleList(CERTIFICATES_KEY)) {
            // CertificateIssuer is preferred and ConfigurationGroupID is the fallback; bundles
            // with neither are skipped. The chosen value fills both the first and the third
            // constructor arguments.
            String issuer = bundle.getString("CertificateIssuer");
            if (issuer == null) {
                issuer = bundle.getString("ConfigurationGroupID");
            }
            if (issuer != null) {
                configured.add(new CertificateFetchDetails(issuer, bundle.getString("CertificateSource"), issuer,
                        bundle.getString("IssuerToken")));
            }
        }
        return configured;
    }

    /**
     * The certificates held in the SDK key store and, unless excluded, the ones the device trusts.
     */
    public List<X509Certificate> getTrustedCertificates(boolean excludeDeviceTrusted) {
        List<X509Certificate> trusted = new ArrayList<>();
        SDKKeyStore keyStore = sdkContext.getKeyStore();
        for (String identifier : keyStore.getIdentifiers()) {
            List<SDKKeyStore.Entry> entries = keyStore.getEntries(identifier);
            // Identifiers with no entries are skipped. Private key entries are ignored, so only
            // standalone certificate entries are returned.
            if (entries == null) {
                continue;
            }
            for (SDKKeyStore.Entry entry : entries) {
                if (entry instanceof SDKKeyStore.Entry.CertificateEntry) {
                    trusted.add(((SDKKeyStore.Entry.CertificateEntry) entry).getCertificate());
                }
            }
        }
        // Device certificates are appended after the SDK ones, and duplicates are not removed.
        if (!excludeDeviceTrusted) {
            trusted.addAll(getDeviceTrustedCertificates());
        }
        return trusted;
    }

    private static List<X509Certificate> getDeviceTrustedCertificates() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore loads the platform's default trust store. Only the
            // accepted issuers of the first X509TrustManager are returned.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return Arrays.asList(((X509TrustManager) manager).getAcceptedIssuers());
                }
            }
        } catch (Exception e) {
            // Any failure yields an empty list, so callers get the SDK key store certificates
            // alone.
            LanriLorLog.error(TAG, "device trust store not readable", e);
        }
        return new ArrayList<>();
    }
}
