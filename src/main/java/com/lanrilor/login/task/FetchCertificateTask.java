/*
 * Fetches a certificate for one identity from the server, as a Callable. Both constructors fill
 * the fields and then call prepareRequest, which builds the HMAC-signed request once. call or
 * fetchCertificate then sends that request on a worker thread. A SCEP-type response stores
 * enrollment details under the certificate id and asks a fetcher for the certificate under that
 * alias. Any other parsed 200 response with JSON is parsed by the migrator. Failures come back as
 * FAILURE results carrying a code, not as thrown exceptions.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.util.Log;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.certificate.CertificateFetchDetails;
import com.lanrilor.sdk.certificate.CertificateFetchResult;
import com.lanrilor.sdk.certificate.CertificateRepository;
import com.lanrilor.sdk.certificate.CertificateResponseType;
import com.lanrilor.sdk.certificate.ScepCertificateFetcher;
import com.lanrilor.sdk.certificate.SDKCertRequestMessage;
import com.lanrilor.sdk.certificate.scep.SCEPEnrollmentDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.storage.CertificateMigrator;
import com.lanrilor.storage.ScepEnrollmentInfoStore;
import com.lanrilor.util.NetworkUtils;

import org.koin.java.KoinJavaComponent;

import java.util.concurrent.Callable;

public class FetchCertificateTask implements Callable<CertificateFetchResult> {

    private static final String TAG = "FetchCertificateTask";
    private Context context;
    private SDKCertRequestMessage request;
    /**
     * Stays null until a SCEP response needs it, unless setFetcher injected one first; the lazy
     * Koin lookup runs only when the field is still null, so it never overwrites an injected
     * fetcher.
     */
    private CertificateRepository fetcher;
    private String subjectName;
    private boolean replaceExisting;
    private String templateName;
    private String serverUrl;
    private byte[] hmacKey;
    private String deviceUid;
    private String packageName;
    private String certificateId;

    /**
     * Takes every value explicitly, while the other constructor resolves context, server URL and
     * HMAC token through Koin. Both end in prepareRequest, so the URL passed here must not be
     * null.
     */
    @SuppressWarnings("All")
    @Deprecated
    public FetchCertificateTask(Context context, String subjectName, String templateName,
                                String url, byte[] hmacKey, String deviceUid,
                                String packageName, String certificateId,
                                boolean replaceExisting) {
        this.context = context;
        this.subjectName = subjectName;
        this.templateName = templateName;
        this.serverUrl = url;
        this.hmacKey = hmacKey;
        this.deviceUid = deviceUid;
        this.packageName = packageName;
        this.certificateId = certificateId;
        this.replaceExisting = replaceExisting;
        prepareRequest();
    }

    /**
     * Issuer becomes the subject name, token the template name and identity the certificate id.
     * Koin must already provide Context and SDKDataModel, or the lookups throw during
     * construction.
     */
    public FetchCertificateTask(CertificateFetchDetails details, boolean replaceExisting) {
        this.context = KoinJavaComponent.get(Context.class);
        this.subjectName = details.getIssuer();
        this.templateName = details.getToken();
        SDKDataModel dataModel = KoinJavaComponent.get(SDKDataModel.class);
        this.serverUrl = dataModel.getServerUrl();
        this.hmacKey = dataModel.getHmacToken();
        this.deviceUid = LanriLorDevice.getAwDeviceUid(context);
        this.packageName = context.getPackageName();
        this.certificateId = details.getIdentity();
        this.replaceExisting = replaceExisting;
        prepareRequest();
    }

    private void prepareRequest() {
        if (!serverUrl.startsWith("http") && !serverUrl.startsWith("https")) {
            serverUrl = "https://" + serverUrl;
        }
        request = new SDKCertRequestMessage("", subjectName, templateName, ServerAddress.fromUrl(serverUrl, false));
        // The header signs the request's post data and content type, so it is built only after the
        // request message exists.
        HMACHeader hmacHeader = new HMACHeader.Builder()
                .withData(hmacKey)
                .withGroupId(packageName)
                .withField2(deviceUid)
                .withIfModifiedSince("Thu, 01 Jan 1970 00:00:01 GMT").build();
        if (hmacHeader != null) {
            hmacHeader.setBodyWithType(request.getPostData(), request.getContentType());
            request.setHMACHeader(hmacHeader);
        }
    }

    @Override
    public CertificateFetchResult call() throws Exception {
        return fetchCertificate();
    }

    @WorkerThread
    public CertificateFetchResult fetchCertificate() {
        // With no connection nothing is sent; the code -1 matches the one used when the response
        // is unparsed or not 200.
        if (!NetworkUtils.isNetworkConnected(context)) {
            return new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -1, null, null);
        }
        try {
            request.send();
            // Only a parsed response with status 200 enters this branch; anything else falls
            // through to the -1 failure at the end.
            if (request.isParsed() && request.getResponseStatusCode() == 200) {
                // The response carries enrollment parameters rather than a certificate. They are
                // saved under certificateId, with replaceExisting passed through, before the
                // fetcher is asked for the certificate under that same alias.
                if (request.getResponseType() == CertificateResponseType.SCEP) {
                    SCEPEnrollmentDataModel enrollmentInfo = new SCEPEnrollmentDataModel.Builder(
                            request.getUrl(),
                            request.getChallenge(),
                            request.getSubjectName()
                    )
                            .setSubjectAlternativeName(request.getSubjectAlternateName())
                            .setKeySize(request.getKeySize())
                            .setKeyType(request.getKeyType())
                            .setKeyUsageFlags(request.getKeyUsage())
                            .build();
                    KoinJavaComponent.get(ScepEnrollmentInfoStore.class).insertSCEPEnrollmentInfo(certificateId, enrollmentInfo, replaceExisting);
                    if (fetcher == null) {
                        fetcher = KoinJavaComponent.get(ScepCertificateFetcher.class);
                    }
                    return fetcher.getCertificateForAlias(certificateId);
                } else if (request.getResponseJson() != null) {
                    return new CertificateFetchResult(CertificateFetchResult.Status.SUCCESS, request.getResponseJson(), 0, null,
                            KoinJavaComponent.get(CertificateMigrator.class).parseCertificateResponse(certificateId, request.getResponseJson()));
                } else {
                    return new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null,
                            -5, null, null);
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "Exception when fetching certificate : " + exception.getMessage(), exception);
            return new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null,
                    -5, null, null);
        }
        return new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null,
                -1, null, null);
    }

    /**
     * Replaces the request built in the constructor so a test can supply its own message;
     * prepareRequest is not rerun, so no HMAC header is added to it here.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setRequest(SDKCertRequestMessage request) {
        this.request = request;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setFetcher(CertificateRepository fetcher) {
        this.fetcher = fetcher;
    }
}
