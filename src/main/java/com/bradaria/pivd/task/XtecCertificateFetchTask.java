/*
 * Requests certificates from the console for each issuer configured in the SDK's certificate
 * settings and imports the returned PKCS12 bundles as derived credentials. doInBackground signs
 * one request per issuer with an HMAC header built from the session token, package name and device
 * id, and passes each parsed HTTP 200 response to importPkcs12Certificates. That method decodes
 * the Base64 PKCS12 data with the response's password, saves the keystore under every key store
 * type its certificates qualify for, and records thumbprints and certificates. The task returns
 * true when at least one issuer's response was imported.
 */
package com.bradaria.pivd.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.certificate.SDKCertRequestMessage;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;
import com.bradaria.credentialext.KeyStoreType;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.credentialsframework.certificate.Provider;
import cert.util.X509CertUtil;
import derived.credentials.provider.DerivedCredentialsComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import app.queue.QueueTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the XTEC certificates of every configured certificate issuer
 * and stores them as derived credentials.
 */

public class XtecCertificateFetchTask extends QueueTask<Context, Void, Boolean> {

    /**
     * JSON field names read from the response body by importPkcs12Certificates.
     */
    private static final String PASSWORD_KEY = "Password";
    private static final String PKCS12_KEY = "Pkcs12";
    private final String TAG5 = "FetchAndStoreXtecCertificateTask";

    public XtecCertificateFetchTask(String name) {
        super(name);
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        SDKContext sdkContext = SDKContextHolder.getInstance();
        Context context = params[0];

        String host = sdkContext.getConsolePreferences().getString("host", "");
        byte[] sharedKey = sdkContext.getSessionStore().getHmacToken();
        String udid =  LanriLorDevice.getAwDeviceUid(context);
        String packageName = context.getPackageName();
        boolean status = false;
        // Each key of this bundle names a nested bundle for one issuer; keys whose value is not a
        // bundle are skipped.
        Bundle xtecSetting = sdkContext.getSdkSettings().getBundles("CertificatesV2");
        List<String> keys = new ArrayList<>(xtecSetting.keySet());
        boolean fetchStatus = false;
        for (String key : keys) {
            Bundle certificateParam = xtecSetting.getBundle(key);
            if (null == certificateParam) {
                continue;
            }
            String issuerId = certificateParam.getString("CertificateIssuer");
            String issuerToken = certificateParam.getString("IssuerToken");
            //Prepare the HMACHeader and pass it to the certificate request message
            if (!host.startsWith("http") && !host.startsWith("https")) {
                host = "https://" + host;
            }
            SDKCertRequestMessage certRequestMessage = new SDKCertRequestMessage("", issuerId, issuerToken, ServerAddress.fromUrl(host, false));
            HMACHeader authHeader = new HMACHeader.Builder().withData(sharedKey).withGroupId(packageName).withField4(udid).withIfModifiedSince("Thu, 01 Jan 1970 00:00:01 GMT").build();
            // The request body and content type are bound to the header only when the builder
            // returned one; otherwise the request is sent without it.
            if (authHeader != null) {
                authHeader.setBodyWithType(certRequestMessage.getPostData(), certRequestMessage.getContentType());
                certRequestMessage.setHMACHeader(authHeader);
            }
            try {
                certRequestMessage.send();
                // Certificates are imported only on HTTP 200 when the response was parsed.
                if (certRequestMessage.getResponseStatusCode() == HttpURLConnection.HTTP_OK && certRequestMessage.isParsed()) {
                    final JSONObject responseData = certRequestMessage.getResponseJson();
                    importPkcs12Certificates(context, responseData);
                    status = true;
                }
            } catch (MalformedURLException e) {
                throw new RuntimeException("There was an error in parsing url for cert message", e);
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
                LanriLorLog.error(TAG5, "exception when fetching certificate : ", e);
            }
            // status is never reset inside the loop, so once any issuer succeeds fetchStatus stays
            // true; it reports whether something was imported, not whether every issuer succeeded.
            fetchStatus |= status;
        }

        return fetchStatus;
    }

    /**
     * The response JSON is serialised and parsed again; an empty body imports nothing. A missing
     * Password or Pkcs12 field raises JSONException, rethrown as an unchecked
     * IllegalArgumentException that doInBackground does not catch.
     */
    private void importPkcs12Certificates(final Context context, final JSONObject responseData) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        try {
            String responseBody = responseData.toString(0);
            if (!responseBody.isEmpty()) {
                final JSONObject responseBodyObject = new JSONObject(responseBody);
                String pkcs12Password = responseBodyObject.getString(PASSWORD_KEY);
                byte[] pkcs12Data = Base64.decode(responseBodyObject.getString(PKCS12_KEY), Base64.DEFAULT);
                KeyStore pkcs12KeyStore = KeyStore.getInstance("PKCS12");
                // Wrong password or corrupt data makes load throw, and that exception reaches the
                // caller's catch and is logged.
                pkcs12KeyStore.load(new ByteArrayInputStream(pkcs12Data), pkcs12Password.toCharArray());
                Enumeration<String> aliases = pkcs12KeyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String pkcs12Alias = aliases.nextElement();
                    // Only aliases holding a private key are imported; certificate-only entries
                    // are skipped.
                    if (pkcs12KeyStore.isKeyEntry(pkcs12Alias)) {
                        X509Certificate x509Certificate = X509CertUtil.getX509Certificate(pkcs12KeyStore.getCertificate(pkcs12Alias));
                        // The types come from the certificate, and the whole PKCS12 store is saved
                        // once per type, so one bundle can fill several slots.
                        java.util.Set<KeyStoreType> keyStoreTypeList = X509CertUtil.getKeyStoreType(x509Certificate);
                        boolean didSaveTypes = false;
                        for (KeyStoreType keyStoreType : keyStoreTypeList) {
                            boolean importStatus = ((DerivedCredentialsComponent) context.getApplicationContext()).getDerivedStore().saveKeyStore(keyStoreType, pkcs12KeyStore);
                            didSaveTypes = didSaveTypes || importStatus;
                            if (importStatus) {
                                CredentialsHelper.saveThumbprint(keyStoreType, X509CertUtil.getThumbPrint(x509Certificate));
                            }
                        }
                        // The certificate is recorded once under the XTEC provider with its PKCS12
                        // alias, provided at least one type was saved.
                        if (didSaveTypes) {
                            CredentialsHelper.insertCertificate(x509Certificate, Provider.XTEC.toString(), pkcs12Alias);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("could serialize json response", e);
        }
    }

}
