/*
 * Contract through which pinning code obtains the app HMAC, the device services address and the
 * pin repository. It also reports two kinds of failure for a host, each with the certificate when
 * one is available. The failure callbacks are marked AnyThread, so they may be called from any
 * thread.
 */
package com.lanrilor.certpinning;

import androidx.annotation.Keep;
import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanrilor.certpinning.hostpinning.CertPinRepository;
import com.lanrilor.net.ServerAddress;

import java.security.cert.X509Certificate;

@Keep
public interface SSLPinningContext {

    @NonNull byte[] getAppHmac();

    /**
     * May be null, so callers must handle having no device services address.
     */
    @Nullable ServerAddress getDeviceServiceUri();

    @NonNull CertPinRepository getRepository();

    @AnyThread void onSSLPinningRequestFailure(@NonNull final String host, @Nullable final X509Certificate cert);

    @AnyThread void onSSLPinningValidationFailure(@NonNull final String host, @Nullable final X509Certificate cert);
}
