package com.lanrilor.certpinning;

import androidx.annotation.Keep;
import androidx.annotation.d0;
import androidx.annotation.g0;
import androidx.annotation.h0;

import com.lanrilor.certpinning.hostpinning.CertPinRepository;
import com.lanrilor.net.ServerAddress;

import java.security.cert.X509Certificate;

@Keep
public interface SSLPinningContext {

    /**
     * Never null; the app's HMAC bytes.
     */
    @g0 byte[] getAppHmac();

    /**
     * May be null when no device services address is known.
     */
    @h0 ServerAddress getDeviceServiceUri();

    @g0 CertPinRepository getRepository();

    /**
     * Callbacks run on the UI thread; the certificate may be null when none was available.
     */
    @d0 void onSSLPinningRequestFailure(@g0 final String host, @h0 final X509Certificate cert);

    @d0 void onSSLPinningValidationFailure(@g0 final String host, @h0 final X509Certificate cert);
}
