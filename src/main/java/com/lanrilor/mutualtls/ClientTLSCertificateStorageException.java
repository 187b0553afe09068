package com.lanrilor.mutualtls;

import androidx.annotation.NonNull;

/**
 * Exception signaling issues when persisting client Mutual TLS authentication credentials.
 */
public class ClientTLSCertificateStorageException extends Exception
{
    /**
     * Used when persisting client TLS credentials fails without an underlying cause.
     */
    public ClientTLSCertificateStorageException(@NonNull String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * Wraps the underlying failure as the cause so its stack trace is kept.
     */
    public ClientTLSCertificateStorageException(@NonNull String detailMessage, @NonNull Exception e)
    {
        super(detailMessage, e);
    }
}
