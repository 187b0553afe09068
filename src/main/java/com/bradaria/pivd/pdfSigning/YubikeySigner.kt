package com.bradaria.pivd.pdfSigning

import androidx.annotation.VisibleForTesting
import com.pspdfkit.signatures.EncryptionAlgorithm
import com.pspdfkit.signatures.HashAlgorithm
import com.pspdfkit.signatures.provider.SignatureProvider
import com.pspdfkit.signatures.signers.FormFieldSigner
import com.bradaria.pivd.pdfSigning.exceptions.PdfSigningException
import com.yubico.yubikit.core.application.BadResponseException
import com.yubico.yubikit.core.smartcard.ApduException
import com.yubico.yubikit.piv.KeyType
import com.yubico.yubikit.piv.PivSession
import com.yubico.yubikit.piv.Slot
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException
import java.security.Signature

/**
 * Provides PDF signing with a YubiKey.
 *
 * The implementation details are to retrieve a certificate from the assigned
 * PIV Slot and then have the PIV Session retrieve a signed hash from the YubiKey
 * upon finalizing the signature process.
 *
 * The SessionProvider is only held through a weak reference.
 */
open class YubikeySigner(
    displayName: String,
    private val slotId: Int,
    private val yubikeySession: WeakReference<SessionProvider>
) :
    FormFieldSigner(displayName) {

    // Slot the certificate is read from
    lateinit var slot: Slot

    // Key type of the certificate in the slot
    lateinit var keyType: KeyType

    // PIV session received from the session provider
    lateinit var pivSession: PivSession

    /**
     * Reads the certificate from the assigned slot on the YubiKey and
     * determines the key type used to store the material.
     * The callback then receives the signing delegate together with the certificate.
     */
    override fun selectCertificate(callback: FormFieldSigner.CertificateSelectionCallback) {
        // If the provider was garbage collected or hands over a null session, a
        // PdfSigningException is thrown instead of calling the callback.
        val provider = yubikeySession.get() ?: throw PdfSigningException("Session provider is not available")
        provider.useSession { session ->
            if (session == null) throw PdfSigningException("No PIV session available")
            // The session, slot and key type are stored for the delegate to use later, so the
            // delegate must not sign before this block has run.
            pivSession = session
            slot = Slot.fromValue(slotId)

            // The certificate is read only to find the key type. The callback then gets a
            // second read of the same slot.
            val certificate = pivSession.getCertificate(slot)
            keyType = KeyType.fromKey(certificate.publicKey)
            // A new delegate is created on each call, but it reads the outer fields, so a
            // later call changes what earlier delegates will use.
            callback.onCertificateSelected(SigningDelegate(), pivSession.getCertificate(Slot.fromValue(slotId)))
        }
    }

    /**
     * Provides PSPDFKit the encryption algorithm and the signed data
     * from the YubiKey.
     */
    inner class SigningDelegate : SignatureProvider {
        override fun getEncryptionAlgorithm(): EncryptionAlgorithm {
            // Only RSA and EC keys can be used. Any other key algorithm makes this method throw.
            return when (keyType.params.algorithm) {
                KeyType.Algorithm.RSA -> EncryptionAlgorithm.RSA
                KeyType.Algorithm.EC -> EncryptionAlgorithm.ECDSA
                else -> throw IllegalArgumentException("Unsupported key material algorithm.")
            }
        }

        @Throws(
            BadResponseException::class,
            ApduException::class,
            IOException::class,
            NoSuchAlgorithmException::class
        )
        override fun sign(data: ByteArray, hashAlgorithm: HashAlgorithm): ByteArray {
            val signature = Signature.getInstance(algorithmName(hashAlgorithm))
            // Uses the session stored by selectCertificate. If the provider has already closed that session, this
            // call can fail with the exceptions declared above.
            val signedHash = pivSession.sign(slot, keyType, data, signature)
            // A null result is turned into a PdfSigningException so the caller gets a non-null
            // ByteArray.
            if (signedHash == null) {
                throw PdfSigningException("Error while signing data")
            }
            return signedHash
        }

        /**
         * Maps the hash algorithm and the key algorithm to the name of the signature algorithm.
         */
        @VisibleForTesting
        fun algorithmName(hashAlgorithm: HashAlgorithm): String {
            // Example: SHA256 with an EC key gives "SHA256withECDSA", and SHA256 with an RSA key
            // gives "SHA256withRSA".
            val keyAlgorithm: KeyType.Algorithm = keyType.params.algorithm
            return when (hashAlgorithm) {
                // MD5 is paired only with RSA. An MD5 request with an EC key throws here.
                HashAlgorithm.MD5 -> if (keyAlgorithm == KeyType.Algorithm.RSA) {
                    "MD5withRSA"
                } else {
                    throw IllegalStateException("No appropriate signing algorithm was found for hash algorithm: " + hashAlgorithm.name)
                }
                HashAlgorithm.SHA160 -> when (keyAlgorithm) {
                    KeyType.Algorithm.RSA -> "SHA1withRSA"
                    KeyType.Algorithm.EC -> "SHA1withECDSA"
                    else -> throw IllegalStateException("No appropriate signing algorithm was found for hash algorithm: " + hashAlgorithm.name)
                }
                HashAlgorithm.SHA224 -> when (keyAlgorithm) {
                    KeyType.Algorithm.RSA -> "SHA224withRSA"
                    KeyType.Algorithm.EC -> "SHA224withECDSA"
                    else -> throw IllegalStateException("No appropriate signing algorithm was found for hash algorithm: " + hashAlgorithm.name)
                }
                HashAlgorithm.SHA256 -> when (keyAlgorithm) {
                    KeyType.Algorithm.RSA -> "SHA256withRSA"
                    KeyType.Algorithm.EC -> "SHA256withECDSA"
                    else -> throw IllegalStateException("No appropriate signing algorithm was found for hash algorithm: " + hashAlgorithm.name)
                }
                HashAlgorithm.SHA384 -> when (keyAlgorithm) {
                    KeyType.Algorithm.RSA -> "SHA384withRSA"
                    KeyType.Algorithm.EC -> "SHA384withECDSA"
                    else -> throw IllegalStateException("No appropriate signing algorithm was found for hash algorithm: " + hashAlgorithm.name)
                }
                HashAlgorithm.SHA512 -> when (keyAlgorithm) {
                    KeyType.Algorithm.RSA -> "SHA512withRSA"
                    KeyType.Algorithm.EC -> "SHA512withECDSA"
                    else -> throw IllegalStateException("No appropriate signing algorithm was found for hash algorithm: " + hashAlgorithm.name)
                }
                else -> throw IllegalStateException("No appropriate signing algorithm was found for hash algorithm: " + hashAlgorithm.name)
            }
        }
    }

    init {
        // Zero and negative IDs are rejected when the object is built. Whether a positive ID
        // matches a real slot is only checked later, by Slot.fromValue.
        require(slotId > 0) { "Bad slot ID received" }
    }
}
