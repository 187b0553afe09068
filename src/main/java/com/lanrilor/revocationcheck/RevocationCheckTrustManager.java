/*
 * Passes client checks and accepted issuers straight to the delegate. For a server chain, the
 * delegate validates it first, and then RevocationCheckManager checks it for revocation. A failure
 * of that check, or a usage policy that disallows use, becomes a CertificateException, which makes
 * the TLS handshake fail.
 */
package com.lanrilor.revocationcheck;

import com.lanrilor.util.LanriLorLog;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Wraps the pinning (or system) trust manager of a console connection: once the chain is trusted,
 * its revocation is checked for the console role, and a chain whose usage policy forbids use is
 * refused.
 */
public class RevocationCheckTrustManager implements X509TrustManager
{
    private static final String TAG = "RevocationCheckTM";

    private final RevocationCheckManager revocationCheckManager;
    private final X509TrustManager delegate;

    public RevocationCheckTrustManager(RevocationCheckManager revocationCheckManager, TrustManager delegate)
    {
        this.revocationCheckManager = revocationCheckManager;
        // The cast throws ClassCastException at construction when the delegate is not an
        // X509TrustManager.
        this.delegate = (X509TrustManager) delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Runs first, so a chain the delegate rejects never triggers a revocation request.
        delegate.checkServerTrusted(chain, authType);
        RevocationCheckResponse response;
        try
        {
            response = revocationCheckManager.checkRevocation(RevocationRoles.ROLE_ONE, chain);
        }
        catch (Exception e)
        {
            LanriLorLog.error(TAG, "revocation check failed", e);
            // A failure of the check itself refuses the chain just as a denying policy does,
            // keeping the cause.
            throw new CertificateException("revocation check failed", e);
        }
        // A null response lets the chain pass; only a present response whose usage policy denies
        // use refuses it.
        if (response != null && !response.getUsagePolicy().getAllowUsage())
        {
            throw new CertificateException("certificate usage refused by revocation check: " + response.getUsagePolicy());
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return delegate.getAcceptedIssuers();
    }
}
