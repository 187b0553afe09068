/*
 * Verifies that console policy responses are signed by a certificate chain kept in the console
 * SharedPreferences, and reports failures to registered callbacks. storeCertificateChain and
 * saveSessionInfo fill the preference keys that the checks read later: the chain, the leaf
 * certificate, the enrolled host and the console version. verifyPolicySignature first skips
 * requests that are out of scope, then validates the stored chain, then checks an ECDSA signature
 * from the response headers after converting it from raw r||s form to DER. On any failure it
 * refreshes the enabled flag from the console and retries the signature check once. Failures clear
 * the stored certificates and notify listeners on a background task queue.
 */
package com.lanrilor.bizlib.policysigning;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.gateway.ConsoleVersion;
import com.lanrilor.revocationcheck.RevocationCheckResponse;
import com.lanrilor.sdk.AppMetaDataReader;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.CertificateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.queue.DefaultTaskQueue;

import org.koin.java.KoinJavaComponent;

public class PolicySigningHelper
{

    /**
     * Signature over the response body; when both signature headers are present, this one is used.
     */
    public static final String SIGNATURE_HEADER = "x-aw-policy-signature";

    /**
     * Signature over the lower-cased request path, used only when SIGNATURE_HEADER is absent.
     */
    public static final String REQUEST_PATH_SIGNATURE_HEADER = "x-aw-policy-request-path-signature";

    /**
     * Only the first value is read; if the header is absent the result is
     * POLICY_SIGNING_OID_HEADER_MISSING.
     */
    public static final String SIGNATURE_OID_HEADER = "x-aw-policy-signature-oid";

    public static final String ECDSA_SHA256_OID = "1.2.840.10045.4.3.2";

    /**
     * Compared case-insensitively with the stored encoding; any other encoding makes
     * getStoredCertificate return null.
     */
    public static final String BASE64_ENCODING = "Base64";

    /**
     * Passed to the native verifier when the OID header matches ECDSA_SHA256_OID; any other OID is
     * passed as -1.
     */
    private static final int ECDSA_SHA256_ALGORITHM_ID = 0;

    private static final int NO_ALGORITHM_ID = 0;

    private static final String REPORT_QUEUE_NAME = "POLICY_SIGNING_REPORT_QUEUE";

    private static final String LOG_TAG = "PolicySigningHelper";

    /**
     * Guarded by locking on the list itself; add, remove and notify all take that lock.
     */
    private final List<PolicySigningCallback> listeners = new ArrayList<>();

    @Deprecated
    public boolean isPolicySignatureValid(byte[] response, Map<String, List<String>> responseHeaders, String host,
            int port, String path, Object context)
    {
        // Collapses the result to a boolean, so the specific failure reason is lost; bypassed
        // requests count as valid.
        return verifyPolicySignature(response, responseHeaders, host, port, path, context) == PolicySigningResult.SUCCESS;
    }

    @Deprecated
    @WorkerThread
    public boolean isCertificateChainValid()
    {
        // Runs the full validation, including its side effects on failure: listeners are notified
        // and the stored certificates are cleared.
        return validateCertificateChain() == PolicySigningResult.SUCCESS;
    }

    /**
     * Validates the policy signing certificate chain.
     *
     * @return {@link PolicySigningResult}
     */
    @WorkerThread
    public PolicySigningResult validateCertificateChain()
    {
        // Starts as SUCCESS so the finally block acts only after a path has assigned a failure;
        // the empty-chain early return leaves it unassigned, so that path neither notifies twice
        // nor clears again.
        PolicySigningResult result = PolicySigningResult.SUCCESS;
        try
        {
            SharedPreferences consolePreferences = SDKContextHolder.getInstance().getConsolePreferences();

            // A chain that was never stored reads as the default 0, so it is treated the same as
            // an empty chain.
            if (consolePreferences.getInt("policy_signing_cert_chain_length", 0) < 1)
            {
                LanriLorLog.error(LOG_TAG, "Certificate chain is empty");
                notifyListenersAsync(PolicySigningResult.CERT_CHAIN_EMPTY);

                return PolicySigningResult.CERT_CHAIN_EMPTY;
            }

            // The chain is stored comma-joined with a trailing comma; String.split drops trailing
            // empty strings, so "A,B," yields two entries.
            String[] certStrings = consolePreferences.getString("policy_signing_cert_chain", "").split(",");

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate[] certChain = new X509Certificate[certStrings.length];

            for (int i = 0; i < certStrings.length; ++i)
            {
                byte[] certBytes = Base64.decode(certStrings[i], Base64.DEFAULT);
                // Bytes that cannot be parsed throw CertificateException, which is mapped to
                // BAD_CERTIFICATE below.
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
                certChain[i] = cert;
            }

            // Structural checks run before the revocation lookup, so a malformed chain is never
            // sent to the checker.
            result = validateSigningCertificate(certChain);
            if (result != PolicySigningResult.SUCCESS)
            {
                // Do not proceed for further validation if basic validations fails
                return result;
            }

            // Ensure certs are not revoked if Revocation Check is enabled
            RevocationCheckResponse response = SDKContextHolder.getInstance().getRevocationChecker()
                    .checkRevocation(2, certChain);
            // A null response means revocation checking is not configured, and the chain is
            // accepted on the structural checks alone.
            if (response != null)
            {
                if (!response.getUsagePolicy().getAllowUsage())
                {
                    // Signing cert is revoked
                    LanriLorLog.error(LOG_TAG, "Policy signing certs are revoked and cannot be used");
                    result = PolicySigningResult.CERT_CHAIN_FAILED_REVOCATION_CHECK;
                }
            }
            else
            {
                // Revocation Checker not enabled, continue as is
                LanriLorLog.error(LOG_TAG, "Certificate Revocation Check is not enabled in the config");
            }

            return result;
        } catch (CertificateException e)
        {
            LanriLorLog.error(LOG_TAG, "Policy signing certificate is not valid: ", e);
            result = PolicySigningResult.BAD_CERTIFICATE;
            return result;
        } finally
        {
            // Every failure that reaches this point also wipes all stored certificate keys, so
            // later calls fail fast with CERT_CHAIN_EMPTY until a new chain is stored.
            if (result != PolicySigningResult.SUCCESS)
            {
                notifyListenersAsync(result);
                clearStoredCertificate();
            }
        }
    }

    /**
     * The retry path re-checks only the signature. After a chain failure the stored certificate
     * has been cleared, so unless the refresh stores a new one, the retry reports
     * POLICY_SIGNING_CERT_EMPTY.
     */
    public PolicySigningResult verifyPolicySignature(byte[] response, Map<String, List<String>> responseHeaders,
            String host, int port, String path, Object context)
    {
        if (shouldBypassValidation(host, port, context))
        {
            return PolicySigningResult.SUCCESS;
        }

        // The signature is only checked once the certificate chain is valid
        PolicySigningResult chainValidationResult = validateCertificateChain();
        // Defaults to SUCCESS so that a chain failure alone still leads to the retry below.
        PolicySigningResult signatureValidationResult = PolicySigningResult.SUCCESS;

        if (chainValidationResult == PolicySigningResult.SUCCESS)
        {
            signatureValidationResult = validateSignature(response, path, responseHeaders);
        }

        if (chainValidationResult != PolicySigningResult.SUCCESS || signatureValidationResult != PolicySigningResult.SUCCESS)
        {
            // Chain and signature failures share one refresh-and-retry path.
            return retryValidationAfterRefetch(response, path, responseHeaders);
        }

        return PolicySigningResult.SUCCESS;
    }

    /**
     * Validates the policy signature.
     * @return {@link PolicySigningResult}
     */
    private PolicySigningResult validateSignature(byte[] response, String path, Map<String, List<String>> responseHeaders)
    {
        // Only failures are reported to listeners; a successful check is silent.
        final PolicySigningResult result = verifySignature(response, path, responseHeaders);
        if (result != PolicySigningResult.SUCCESS)
        {
            notifyListenersAsync(result);
        }
        return result;
    }

    /**
     * The list allows duplicates: a callback added twice is called twice, and each remove drops
     * one occurrence.
     */
    public void addListener(@NonNull PolicySigningCallback policySigningCallback)
    {
        synchronized (listeners)
        {
            listeners.add(policySigningCallback);
        }
    }

    public void removeListener(@NonNull PolicySigningCallback policySigningCallback)
    {
        synchronized (listeners)
        {
            listeners.remove(policySigningCallback);
        }
    }

    public boolean isPolicySigningEnabled()
    {
        // Both gates must hold: the app meta-data opt-in and the console-provided flag, which
        // defaults to false.
        return isPolicySigningSupported() && SDKContextHolder.getInstance().getConsolePreferences().getBoolean("policy_signing_enabled", false);
    }

    private void notifyListeners(PolicySigningResult result)
    {
        synchronized (listeners)
        {
            // Iterates a copy, so a callback that adds or removes listeners on this thread (the
            // lock is reentrant) does not cause a ConcurrentModificationException.
            for (PolicySigningCallback listener : new ArrayList<>(listeners))
            {
                listener.onFailure(result);
            }
        }

    }

    /**
     * Resets every key that storeCertificateChain writes; apply updates the in-memory preferences
     * at once and persists them later.
     */
    public void clearStoredCertificate()
    {
        SharedPreferences.Editor editor = SDKContextHolder.getInstance().getConsolePreferences().edit();
        editor.putString("policy_signing_certificate", "");
        editor.putInt("policy_signing_cert_chain_length", 0);
        editor.putString("policy_signing_cert_chain", "");
        editor.putString("policy_signing_cert_type", "");
        editor.putString("policy_signing_cert_encoding", "");
        editor.apply();
    }

    private boolean shouldBypassValidation(String host, int port, Object context)
    {
        // When signing is disabled, every response passes.
        if (!isPolicySigningEnabled())
        {
            return true;
        }

        // Messages of this type are not subject to policy signing validation.
        if(context instanceof PolicySigningCheckMessage)
        {
            return true;
        }

        // Checks are done when the hostname matches the enrolled host and, if the enrolled host has a port, the port matches too
        String enrolledHost = SDKContextHolder.getInstance().getConsolePreferences().getString("host", "");
        // For example, an enrolled "h:443" checks host "H" on port 443 but bypasses port 80; an
        // enrolled "h" with no port checks every port; with more than one colon, the port is not
        // compared.
        String[] enrolledHostParts = enrolledHost.split(":");
        return !host.equalsIgnoreCase(enrolledHostParts[0]) || (enrolledHostParts.length == 2 && !enrolledHostParts[1].equalsIgnoreCase(String.valueOf(port)));
    }

    /**
     * Validates that a chain of certificate is valid and trusted.
     *
     * @param certificateChain the chain of at least one certificate to validate
     * @return {@link PolicySigningResult}
     */
    @VisibleForTesting
    PolicySigningResult validateSigningCertificate(X509Certificate[] certificateChain)
    {
        // A new utility instance is created per call; no state is kept between validations.
        CertificateUtils certificateUtils = new CertificateUtils();
        if (!certificateUtils.isChainValid(certificateChain))
        {
            LanriLorLog.error(LOG_TAG, "Policy signing certificate validation failed due to invalid chain");
            return PolicySigningResult.CERT_CHAIN_INVALID;
        }

        // Check if all certs in the chain (excluding the first cert) are CA certs
        if (!certificateUtils.areIssuersCertificateAuthorities(certificateChain))
        {
            LanriLorLog.error(LOG_TAG, "Policy signing certificate validation failed as one of the certificate in chain is not a valid CA certificate");
            return PolicySigningResult.CERT_CHAIN_CONTAINS_NON_CA_CERTIFICATE;
        }

        // Verify that the certificate has signing usage (i.e. digital signature is set)
        boolean[] keyUsage = certificateChain[0].getKeyUsage();
        // Index 0 of the X.509 key usage array is digitalSignature; a null array means the
        // extension is absent and is rejected.
        if (keyUsage == null || !keyUsage[0]) // Check if Digital Signature usage is set
        {
            LanriLorLog.error(LOG_TAG, "Policy signing certificate validation failed as key usage is not valid");
            return PolicySigningResult.INVALID_KEY_USAGE_FOR_POLICY_SIGNING_CERT;
        }

        return PolicySigningResult.SUCCESS;
    }

    /**
     * This will transform the given raw ECDSA signature into the DER format required by OpenSSL.
     */
    private byte[] toDerSignature(byte[] sig)
    {
        // The raw signature is r followed by s in equal halves, e.g. 64 bytes gives two 32-byte
        // integers.
        int len = sig.length >> 1;
        byte[] r = extractIntegerComponent(sig, 0, len);
        byte[] s = extractIntegerComponent(sig, len, len);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(0x30);

        // Content length covers two INTEGER TLVs, each with a tag byte and a length byte; e.g. r
        // of 33 bytes and s of 32 gives 2+33+2+32=69, short form.
        int netLen = 2 + r.length + 2 + s.length;
        if (netLen > 127)
        {
            // Long-form length with one following byte, enough for content lengths up to 255.
            outputStream.write(0x81);
        }
        outputStream.write((byte) netLen);

        writeDerInteger(outputStream, r);
        writeDerInteger(outputStream, s);

        return outputStream.toByteArray();
    }

    /**
     * Extracts an integer byte array of the given length from the input starting with startIndex. Used
     * to transform the raw ECDSA signature into DER sequence format.
     */
    private byte[] extractIntegerComponent(byte[] input, int startIndex, int len)
    {
        // A fixed-length half may start with zero bytes, which DER does not allow in an INTEGER
        // (the verifier rejects such a signature), so they are dropped, keeping one byte at least.
        while (len > 1 && input[startIndex] == 0)
        {
            // Skips leading zero bytes; e.g. a 32-byte half starting 0x00 0x9A becomes 31 bytes
            // starting 0x9A.
            startIndex++;
            len--;
        }
        int prefix = 0;
        // Checked after stripping: in the example, 0x9A has its high bit set, so the component
        // becomes 32 bytes with a leading 0x00.
        if ((input[startIndex] & 0x80) != 0)
        {
            // The leading bit is set, which results in this number being treated as negative.
            // Prepend a zero byte to make it positive
            prefix = 1;
        }

        byte[] component = new byte[len + prefix];
        System.arraycopy(input, startIndex, component, prefix, len);
        return component;
    }

    /**
     * Verify that the signature of the response matches the stored certificate.
     * @return {@link PolicySigningResult}
     */
    private PolicySigningResult verifySignature(byte[] response, String path, Map<String, List<String>> responseHeaders)
    {
        String algorithmOid;
        try
        {
            // A missing key makes get return null, and the following get(0) throws the
            // NullPointerException caught below.
            algorithmOid = responseHeaders.get(SIGNATURE_OID_HEADER).get(0);
        }
        catch (NullPointerException npe)
        {
            LanriLorLog.error(LOG_TAG, "Policy Signing Signature OID header missing.", npe);
            return PolicySigningResult.POLICY_SIGNING_OID_HEADER_MISSING;
        }

        // Only the known OID maps to an algorithm identifier; any other OID is passed as -1.
        int algorithm = algorithmOid.equalsIgnoreCase(ECDSA_SHA256_OID) ? ECDSA_SHA256_ALGORITHM_ID : -1;

        // Null when no certificate is stored or when its encoding is not Base64.
        byte[] certificate = getStoredCertificate();

        if (certificate == null)
        {
            LanriLorLog.error(LOG_TAG, "Certificate is null");
            return PolicySigningResult.POLICY_SIGNING_CERT_EMPTY;
        }

        final String signature;
        if (responseHeaders.containsKey(SIGNATURE_HEADER))
        {
            signature = responseHeaders.get(SIGNATURE_HEADER).get(0);
        }
        else if(responseHeaders.containsKey(REQUEST_PATH_SIGNATURE_HEADER))
        {
            // The request path signature is verified against the lower-cased request path
            signature = responseHeaders.get(REQUEST_PATH_SIGNATURE_HEADER).get(0);
            // Replaces the body, so with this header the body itself is not covered by the
            // signature; toLowerCase uses the default locale and getBytes the default charset.
            response = path.toLowerCase().getBytes();
        }
        else
        {
            LanriLorLog.error(LOG_TAG, "Policy Signing Signature header missing.");
            return PolicySigningResult.POLICY_SIGNING_HEADER_MISSING;
        }

        // Android Base64.decode throws IllegalArgumentException on bad input.
        byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);

        // Transform the raw signature into a DER sequence before verification.
        signatureBytes = toDerSignature(signatureBytes);

        // Verify the signature using the provided algorithm and certificate
        final OpenSslCipher openSslCipher = KoinJavaComponent.get(OpenSslCipher.class);
        // Return codes: 1 means valid, 0 means mismatch, -1 means verifier error; any other value
        // is treated as an error.
        int verificationResult = openSslCipher.verifyEcdsaSignature(certificate, response, signatureBytes, algorithm);
        if (verificationResult == 1)
        {
            return PolicySigningResult.SUCCESS;
        }
        else if (verificationResult == 0)
        {
            LanriLorLog.error(LOG_TAG, "Signature validation failed");
            return PolicySigningResult.POLICY_SIGNING_SIGNATURE_VALIDATION_FAILED;
        }
        else if (verificationResult == -1)
        {
            LanriLorLog.error(LOG_TAG, "Signature validation returned error");
            return PolicySigningResult.FAILED;
        }
        else
        {
            LanriLorLog.error(LOG_TAG, "awVerifyEcdsaSignature returned unknown value");
            return PolicySigningResult.FAILED;
        }
    }

    /**
     * Update flag depending on the console settings.
     *
     * @return 1 on success, 0 on failure
     */
    public int refreshPolicySigningState()
    {
        // Unsupported apps report success without touching the enabled flag.
        if (!isPolicySigningSupported())
        {
            return 1;
        }

        try
        {
            int resultFetchPolicySigning;
            String consoleVersion = SDKContextHolder.getInstance().getConsolePreferences()
                    .getString("console_version", "");
            ConsoleVersion version = new ConsoleVersion(consoleVersion);
            // Only consoles at or above V8_5 are queried; older consoles force the flag off and
            // still report success.
            if (version.compareTo(ConsoleVersion.V8_5) >= 0)
            {
                // The handler returns 1 for enabled and 0 for disabled; any other value returns 0
                // and leaves the stored flag unchanged.
                resultFetchPolicySigning = KoinJavaComponent.get(PolicySigningHandler.class).call();
                if (resultFetchPolicySigning == 1)
                    setPolicySigningEnabled(true);
                else if (resultFetchPolicySigning == 0)
                    setPolicySigningEnabled(false);
                else
                    return 0;
                return 1;
            }
            else
            {
                setPolicySigningEnabled(false);
                return 1;
            }
        } catch (SDKContextException e)
        {
            LanriLorLog.error(LOG_TAG, e);
            return 0;
        } catch (Exception e)
        {
            LanriLorLog.error(LOG_TAG, e);
            throw new RuntimeException(e);
        }

    }

    public boolean isPolicySigningSupported()
    {
        SDKContext context = SDKContextHolder.getInstance();
        // An IDLE context counts as unsupported without reading the meta-data; otherwise the
        // "policySigning" meta-data boolean decides.
        if (context.getState() != SDKContext.State.IDLE)
        {
            return KoinJavaComponent.get(AppMetaDataReader.class).getAppMetaData(context.getContext()).getBoolean("policySigning", false);
        }
        return false;
    }

    private void setPolicySigningEnabled(boolean enabled)
    {
        // apply makes the new value visible to in-process reads at once, which the retry path
        // relies on when it calls isPolicySigningEnabled right after the refresh.
        SDKContextHolder.getInstance().getConsolePreferences().edit()
                .putBoolean("policy_signing_enabled", enabled).apply();
    }

    /**
     * Refreshes the policy signing state and validates the signature again.
     *
     * @return {@link PolicySigningResult}
     */
    @VisibleForTesting
    PolicySigningResult retryValidationAfterRefetch(byte[] response, String path, Map<String, List<String>> responseHeaders)
    {
        LanriLorLog.warn(LOG_TAG, "Validation failed, re-fetching certificate.");
        // A failed refresh ends the attempt without a retry.
        if (refreshPolicySigningState() == 0)
        {
            return PolicySigningResult.FAILED;
        }
        else
        {
            // If the refresh turned signing off, the response is accepted without a signature
            // check.
            if (!isPolicySigningEnabled())
                //if the GET call to get the flag determined that policy signing is disabled
                return PolicySigningResult.SUCCESS;

            LanriLorLog.info(LOG_TAG, "Retrying validation");
            // Checks only the signature against whatever certificate is stored now; the chain is
            // not validated again.
            return validateSignature(response, path, responseHeaders);
        }
    }

    private void notifyListenersAsync(@NonNull final PolicySigningResult result)
    {
        // Callbacks run on the task queue rather than the caller's thread, so they may fire after
        // this method's caller has returned.
        DefaultTaskQueue.submit(() -> notifyListeners(result));
    }

    /**
     * This writes an ASN.1 INTEGER object to the outputStream. This is used to transform the raw ECDSA signature
     * into DER sequence format.
     */
    private void writeDerInteger(ByteArrayOutputStream outputStream, byte[] value)
    {
        outputStream.write(0x02); // ASN.1 INTEGER tag
        // Short-form length only, which is correct while a component stays under 128 bytes.
        outputStream.write((byte) value.length);
        outputStream.write(value, 0, value.length);
    }

    private byte[] getStoredCertificate()
    {
        SharedPreferences preferences = SDKContextHolder.getInstance().getConsolePreferences();
        String cert = preferences.getString("policy_signing_certificate", "");
        if (TextUtils.isEmpty(cert))
        {
            return null;
        }

        boolean isBase64Encoded = BASE64_ENCODING.equalsIgnoreCase(
                preferences.getString("policy_signing_cert_encoding", ""));

        if (isBase64Encoded)
        {
            return Base64.decode(cert, Base64.DEFAULT);
        }
        else
        {
            return null;
        }
    }

    public void saveSessionInfo(String token, String userAgent, String deviceUid, String packageName,
            String consoleVersion, String host)
    {
        SharedPreferences preferences = SDKContextHolder.getInstance().getConsolePreferences();
        // The token is converted with the platform default charset. The host stored here is what
        // shouldBypassValidation matches against, and console_version is read by
        // refreshPolicySigningState.
        KoinJavaComponent.get(SDKDataModel.class).setHmacToken(token.getBytes());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userAgent", userAgent);
        editor.putString("device_uid", deviceUid);
        editor.putString("package_name", packageName);
        editor.putString("console_version", consoleVersion);
        editor.putString("host", host);
        editor.apply();
    }

    public void storeCertificateChain(String[] signingCertificates, String signingCertType, String signingCertEncoding)
    {
        SharedPreferences.Editor editor = SDKContextHolder.getInstance().getConsolePreferences().edit();
        // The first element is treated as the leaf signing certificate; an empty array throws
        // ArrayIndexOutOfBoundsException before anything is written.
        editor.putString("policy_signing_certificate", signingCertificates[0]);

        int certChainLength = signingCertificates.length;
        StringBuilder storedCertChain = new StringBuilder();
        // For example, {"A","B"} is stored as "A,B,"; entries must not contain commas or they
        // would split apart on read.
        for (String string : signingCertificates)
        {
            storedCertChain.append(string);
            storedCertChain.append(",");
        }

        // The stored count is only checked to be at least 1 during validation; the chain itself is
        // rebuilt from the split string.
        editor.putInt("policy_signing_cert_chain_length", certChainLength);
        editor.putString("policy_signing_cert_chain", storedCertChain.toString());
        editor.putString("policy_signing_cert_type", signingCertType);
        editor.putString("policy_signing_cert_encoding", signingCertEncoding);
        editor.apply();
    }
}
