package com.lanrilor.mutualtls

import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate

/**
 * This interface specifies the Contract for the Storage that will store the Client certificate and
 * their private key chain for a given alias.
 *
 * For a given host, There can only be 0..1 entry of client certificates in the storage.
 */
interface ClientTLSCertificateStorage {

    /**
     * The key store holding the client certificate entries.
     */
    val keyStore: KeyStore

    /**
     * Stores the CertificateRenewalPolicy for the certificate associated with the given host.
     *
     * Certificate's renewal policy is used by the ClientKeyManagerFactory to determine if
     * a certificate needs a renewal.
     *
     * @see ClientKeyManagerFactory
     */
    @Throws(ClientTLSCertificateStorageException::class)
    fun updateRenewalPolicy(host: String, renewalPolicy: CertificateRenewalPolicy)

    /**
     * Get a certificate renewal for the certificate associated with a host.
     *
     * @see [updateRenewalPolicy]
     */
    fun getRenewalPolicy(host: String) : CertificateRenewalPolicy?

    /**
     * Clear the contents of the storage, This will remove all the certificate entries in the storage.
     */
    @Throws(ClientTLSCertificateStorageException::class)
    fun clear()

    /**
     * Delete the certificate entry and the renewal policy stored for the given host.
     */
    @Throws(ClientTLSCertificateStorageException::class)
    fun deleteEntry(host: String)

    /**
     * Store the certificate into client storage. The storage will persist the certificate for
     * a long period of time.
     */
    @Throws(ClientTLSCertificateStorageException::class)
    fun addEntry(host: String, privateKey: PrivateKey, certificates: Array<Certificate>, renewalPolicy: CertificateRenewalPolicy?)

    /**
     * Retrieve the key store alias of the entry stored for the host.
     *
     * @return the alias, can be null if not present.
     */
    fun getEntryAlias(host: String): String?
}
