/*
 * Extension functions that read X.509 certificates and pick certificates from a list for
 * authentication, signing or encryption. Key usage bits, extended key usage OIDs and subject
 * alternative name entries are each turned into framework enum lists, and the picker functions
 * filter on those lists. Each picker first keeps only currently valid certificates that meet its
 * required usages. It then prefers one that also lacks the usages of other roles, and otherwise
 * falls back to the first match. The remaining helpers give Base64 text, an upper-case SHA-1
 * thumbprint, and joined UPN or RFC 822 SAN values for display.
 */
@file:JvmName("X509CertUtil")

package cert.util

import android.util.Base64
import com.lanrilor.util.LanriLorLog
import com.bradaria.credentialext.KeyStoreType
import com.bradaria.credentialsframework.certificate.ExtendedKeyUsage
import com.bradaria.credentialsframework.certificate.ExtendedKeyUsage.ExtendedKeyUsageType.TLS_WEB_CLIENT_AUTH
import com.bradaria.credentialsframework.certificate.ExtendedKeyUsage.ExtendedKeyUsageType.TLS_WEB_SERVER_AUTH
import com.bradaria.credentialsframework.certificate.KeyUsage
import com.bradaria.credentialsframework.certificate.KeyUsage.KeyUsageType.DATA_ENCIPHERMENT
import com.bradaria.credentialsframework.certificate.KeyUsage.KeyUsageType.DIGITAL_SIGNATURE
import com.bradaria.credentialsframework.certificate.KeyUsage.KeyUsageType.KEY_CERT_SIGN
import com.bradaria.credentialsframework.certificate.KeyUsage.KeyUsageType.KEY_ENCIPHERMENT
import com.bradaria.credentialsframework.certificate.KeyUsage.KeyUsageType.NON_REPUDIATION
import com.bradaria.credentialsframework.certificate.SubjectAlternativeNames
import com.bradaria.credentialsframework.certificate.SubjectAlternativeNames.GeneralNameType.RFC_822_NAME
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import org.apache.commons.codec.binary.Hex
import org.spongycastle.asn1.ASN1ObjectIdentifier
import org.spongycastle.asn1.ASN1Primitive
import org.spongycastle.asn1.ASN1Sequence
import org.spongycastle.asn1.ASN1TaggedObject

private const val TAG = "X509CertUtil"
private const val UPN_OID = "1.3.6.1.4.1.311.20.2.3"
/**
 * Put before each value in the comma-joined strings built by getSANValueForUPN and
 * getSANValueForRFC822.
 */
private const val UPN_PREFIX = "UPN: "
private const val RFC822_PREFIX = "RFC 822: "

/**
 * Re-parses the certificate's encoded bytes through an X.509 CertificateFactory, so any
 * Certificate comes back as an X509Certificate. A CertificateException, including an encoding
 * failure when reading encoded, is logged and gives null.
 */
fun Certificate.getX509Certificate(): X509Certificate? {
    return try {
        val bais = ByteArrayInputStream(encoded)
        val x509CertificateFactory = CertificateFactory.getInstance("X.509")
        return x509CertificateFactory.generateCertificate(bais) as X509Certificate
    } catch (e: CertificateException) {
        LanriLorLog.error(TAG, "Error converting to X509.", e)
        null
    }
}

/**
 * Only the certificate under the first alias is read, because the loop breaks after one element.
 * An empty key store, or an alias with no certificate, gives null. Unlike getX509Certificate,
 * exceptions from the factory are not caught here and reach the caller.
 */
fun KeyStore.getCertificate(): X509Certificate? {
    var keyStoreCertificate: java.security.cert.Certificate? = null
    val items = aliases()
    while (items.hasMoreElements()) {
        val nextElement = items.nextElement()
        keyStoreCertificate = getCertificate(nextElement)
        break
    }
    if (keyStoreCertificate == null) {
        return null
    }
    val encoded = keyStoreCertificate.encoded
    val bais = ByteArrayInputStream(encoded)
    val x509CertificateFactory = CertificateFactory.getInstance("X.509")
    return x509CertificateFactory.generateCertificate(bais) as X509Certificate
}

/**
 * The OtherName sequence (type OID, tagged value) of an otherName SAN entry. The platform gives the
 * entry either as the [0]-tagged GeneralName or as the bare OtherName sequence.
 */
private fun otherNameSequence(encoded: ByteArray): ASN1Sequence {
    val name = ASN1Primitive.fromByteArray(encoded)
    return if (name is ASN1TaggedObject) ASN1Sequence.getInstance(name.`object`) else ASN1Sequence.getInstance(name)
}

/**
 * True when any otherName (type 0) SAN entry carries the UPN OID. A null SAN collection or a parse
 * error yields false.
 */
private fun hasUpnSan(certificate: X509Certificate): Boolean {
    var hasUpnSan = false
    try {
        val san = certificate.subjectAlternativeNames
        if (san != null) {
            for (sanObj in san) {
                // Element 0 of each SAN entry is the general name type code and element 1 is its
                // value. For type 0 the value is the DER-encoded bytes.
                val sanType = sanObj[0] as Int
                if (sanType == 0) {
                    val ta = sanObj[1] as ByteArray
                    val seq = otherNameSequence(ta)
                    val oidObject = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0))
                    if (oidObject != null && UPN_OID == oidObject.id) {
                        hasUpnSan = true
                        break
                    }
                }
            }
        }
    } catch (e: CertificateParsingException) {
        LanriLorLog.error(TAG, "Certificate parse exception while getting SAN.", e)
    }

    return hasUpnSan
}

/**
 * Gives one enum value per SAN entry in certificate order, with duplicates kept. For example, two
 * email entries and one DNS entry give three items. Entries with fewer than two elements or a null
 * type are skipped. A missing SAN extension or a parse error gives an empty list.
 */
fun X509Certificate.getGeneralNameTypeList(): List<com.bradaria.credentialsframework.certificate.SubjectAlternativeNames.GeneralNameType> {
    val retList = mutableListOf<com.bradaria.credentialsframework.certificate.SubjectAlternativeNames.GeneralNameType>()
    try {
        val san = subjectAlternativeNames
        if (san != null) {
            for (sanArray in san) {
                if (sanArray == null || sanArray.size < 2) {
                    continue
                }
                val generalNameIndex = sanArray[0] as Int?
                generalNameIndex?.let { retList.add(SubjectAlternativeNames.fromIndex(it)) }
            }
        }
    } catch (e: CertificateParsingException) {
        LanriLorLog.error(TAG, "Certificate parse exception while getting SAN.", e)
    }
    return retList
}

fun X509Certificate.getExtendedKeyUsageType(): List<com.bradaria.credentialsframework.certificate.ExtendedKeyUsage.ExtendedKeyUsageType> {
    val extendedKeyUsages = mutableListOf<com.bradaria.credentialsframework.certificate.ExtendedKeyUsage.ExtendedKeyUsageType>()
    try {
        val keyUsage = extendedKeyUsage
        // A null EKU extension gives an empty list. Unrecognised OIDs give null from
        // ExtendedKeyUsage.fromOid and are dropped.
        keyUsage?.forEach { keyUsageStr ->
            val extendedKeyUsageType = ExtendedKeyUsage.fromOid(keyUsageStr)
            LanriLorLog.debug(TAG, "Found extendedKeyUsage: $extendedKeyUsageType")
            extendedKeyUsageType?.let { extendedKeyUsages.add(it) }
        }
    } catch (e: CertificateParsingException) {
        LanriLorLog.error(TAG, "Error Parsing the certificate for extended key usage.", e)
    }
    return extendedKeyUsages
}

/**
 * Has no try block, because reading keyUsage declares no checked parse exception. A certificate
 * without the extension gives an empty list.
 */
fun X509Certificate.getKeyUsageType(): List<com.bradaria.credentialsframework.certificate.KeyUsage.KeyUsageType> {
    val keyUsages = ArrayList<com.bradaria.credentialsframework.certificate.KeyUsage.KeyUsageType>()

    val keyUsage = keyUsage

    keyUsage?.let {
        // Indices 0..8 are the nine KeyUsage bits of X.509. Index i maps to KeyUsage.fromIndex(i), so the
        // order of the boolean array decides the mapping.
        for (index in 0..8) {
            if (keyUsage[index]) {
                val keyUsageType = KeyUsage.fromIndex(index)
                LanriLorLog.debug(TAG, "key usage found: $keyUsageType")
                keyUsages.add(keyUsageType)
            }
        }
    }

    return keyUsages
}

/**
 * Candidates must be valid now, list client-auth in EKU and carry a UPN otherName SAN. Among them,
 * the first without an RFC 822 SAN wins. For example, [A with email SAN, B without] gives B, [A]
 * alone gives A, and no candidate gives null.
 */
fun List<X509Certificate>.getAuthenticationCertificate(): X509Certificate? {
    val allAuthenticationCerts = filter {
        it.isCertificateValid() &&
                it.getExtendedKeyUsageType().contains(TLS_WEB_CLIENT_AUTH) &&
                hasUpnSan(it)
    }

    val defaultCertificate = allAuthenticationCerts.firstOrNull()
    return allAuthenticationCerts.find {
        !it.getGeneralNameTypeList().contains(RFC_822_NAME)
    } ?: defaultCertificate
}

/**
 * Candidates must be valid, have the digitalSignature bit and carry an RFC 822 SAN. The first that
 * has neither client-auth EKU nor keyEncipherment is preferred, which keeps dual-use certificates
 * as a fallback only.
 */
fun List<X509Certificate>.getSignatureCertificate(): X509Certificate? {
    val allSignatureCerts = filter {
        it.isCertificateValid() &&
                it.getKeyUsageType().contains(DIGITAL_SIGNATURE) &&
                it.getGeneralNameTypeList().contains(RFC_822_NAME)
    }

    val defaultCertificate = allSignatureCerts.firstOrNull()

    return allSignatureCerts.find { x509Certificate ->
        !x509Certificate.getExtendedKeyUsageType().contains(TLS_WEB_CLIENT_AUTH) &&
                !x509Certificate.getKeyUsageType().contains(KEY_ENCIPHERMENT)
    } ?: defaultCertificate
}

/**
 * Candidates must be valid, have dataEncipherment or keyEncipherment, and carry an RFC 822 SAN.
 * The first without client-auth EKU and without digitalSignature is preferred, and otherwise the
 * first candidate is returned.
 */
fun List<X509Certificate>.getEncryptionCertificate(): X509Certificate? {
    val allEncryptionCerts = filter {
        it.isCertificateValid() &&
                (it.getKeyUsageType().contains(DATA_ENCIPHERMENT) || it.getKeyUsageType().contains(
                    KEY_ENCIPHERMENT
                )) && it.getGeneralNameTypeList().contains(RFC_822_NAME)
    }

    val defaultCertificate = allEncryptionCerts.firstOrNull()

    return allEncryptionCerts.find { x509Certificate ->
        !x509Certificate.getExtendedKeyUsageType().contains(TLS_WEB_CLIENT_AUTH) &&
                !x509Certificate.getKeyUsageType().contains(DIGITAL_SIGNATURE)
    } ?: defaultCertificate
}

fun List<X509Certificate>.getCertificate(
    type: KeyStoreType
): X509Certificate? {
    // Any KeyStoreType other than the three handled here yields null rather than a certificate.
    return when (type) {
        KeyStoreType.AUTHENTICATION -> getAuthenticationCertificate()
        KeyStoreType.SIGNATURE -> getSignatureCertificate()
        KeyStoreType.ENCRYPTION -> getEncryptionCertificate()
        else -> null
    }
}

/**
 * Maps usages to every role the certificate could serve, so the set can hold more than one type.
 * For example, keyEncipherment plus digitalSignature gives {ENCRYPTION, SIGNATURE}.
 */
fun X509Certificate.getKeyStoreType(): Set<KeyStoreType> {
    val supportedKeyStoreTypes = mutableSetOf<KeyStoreType>()
    val keyUsages = getKeyUsageType()
    if (keyUsages.contains(KEY_ENCIPHERMENT) || keyUsages.contains(DATA_ENCIPHERMENT)) {
        supportedKeyStoreTypes.add(KeyStoreType.ENCRYPTION)
    }
    if (
        keyUsages.contains(KEY_CERT_SIGN) ||
        keyUsages.contains(DIGITAL_SIGNATURE) ||
        keyUsages.contains(NON_REPUDIATION)
    ) {
        supportedKeyStoreTypes.add(KeyStoreType.SIGNATURE)
    }
    val extendedKeyUsage = getExtendedKeyUsageType()
    // The size check must run before AUTHENTICATION is added. A certificate with no key usage bits
    // and no EKU gets {AUTHENTICATION} as a default rather than an empty set.
    if (
        supportedKeyStoreTypes.size == 0 ||
        extendedKeyUsage.contains(TLS_WEB_CLIENT_AUTH) ||
        extendedKeyUsage.contains(TLS_WEB_SERVER_AUTH)
    ) {
        supportedKeyStoreTypes.add(KeyStoreType.AUTHENTICATION)
    }
    return supportedKeyStoreTypes
}

/**
 * checkValidity compares the validity window with the current time. Only its two declared
 * exceptions are caught, and each one turns into false.
 */
fun X509Certificate.isCertificateValid(): Boolean {
    var isCertificateValid = true
    try {
        checkValidity()
    } catch (e: CertificateExpiredException) {
        LanriLorLog.warn(TAG, "Certificate expired")
        isCertificateValid = false
    } catch (e: CertificateNotYetValidException) {
        LanriLorLog.warn(TAG, "Certificate not yet valid")
        isCertificateValid = false
    }

    return isCertificateValid
}

/**
 * Base64.DEFAULT inserts line breaks into long output. An encoding failure is logged and gives an
 * empty string.
 */
fun Certificate.getCertificateString(): String {
    try {
        return Base64.encodeToString(encoded, Base64.DEFAULT)
    } catch (e: CertificateEncodingException) {
        LanriLorLog.error(TAG, "Error getting certificate bytes: ", e)
    }

    return ""
}

/**
 * Hashes the DER encoding with SHA-1 and hex-encodes the 20-byte digest, giving 40 upper-case hex
 * characters. Unlike getCertificateString, failures here are rethrown as RuntimeException instead
 * of giving an empty string.
 */
fun Certificate.getThumbPrint(): String {
    val sha1: MessageDigest = try {
        MessageDigest.getInstance("SHA-1")
    } catch (e: NoSuchAlgorithmException) {
        throw RuntimeException("There is no SHA-1 algorithm!!!!")
    }
    try {
        sha1.update(encoded)
    } catch (e: CertificateEncodingException) {
        throw RuntimeException("Unable to get checksum")
    }
    val digest = sha1.digest()
    val array = Hex.encodeHex(digest)
    return String(array).uppercase()
}

fun X509Certificate.getSANValueForUPN(): String {
    var upnSanValue = ""
    try {
        val subjectAlternativeNames = this.subjectAlternativeNames

        subjectAlternativeNames?.let { san ->
            for (sanObj in san) {
                if (sanObj == null || sanObj.size < 2) {
                    continue
                }
                val sanType = sanObj[0] as Int?
                sanType?.let {
                    if (it == 0) {
                        val ta = sanObj[1] as ByteArray
                        val seq = otherNameSequence(ta)
                        val oidObject = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0))
                        var upnSAN = false
                        upnSAN = oidObject != null && UPN_OID == oidObject.id
                        if (upnSAN) {
                            // Element 1 of the OtherName sequence is the explicitly tagged value,
                            // and its inner object's toString is used as the UPN text.
                            val upnValueObject = seq.getObjectAt(1) as ASN1TaggedObject
                            upnSanValue =
                                upnSanValue + UPN_PREFIX + upnValueObject.`object`.toString() + ", "
                        }
                    }
                }
            }
        }
    } catch (e: CertificateParsingException) {
        // Only CertificateParsingException from reading the SAN collection is caught. Cast or
        // ASN.1 errors inside the loop reach the caller.
        LanriLorLog.error(TAG, "Certificate parse exception while getting UPN SAN value.", e)
    }
    //this is to remove the trailing ", "
    return if (upnSanValue.length > 2)
        // Every appended piece ends with ", ", so any non-empty result is longer than two
        // characters. For example, "UPN: abc, " becomes "UPN: abc", while an empty string stays
        // empty.
        upnSanValue.substring(0, upnSanValue.length - 2)
    else upnSanValue
}

fun X509Certificate.getSANValueForRFC822(): String {
    var sanVal = ""
    try {
        val san = subjectAlternativeNames
        san?.let {
            for (sanArray in it) {
                if (sanArray == null || sanArray.size < 2) {
                    continue
                }
                val generalNameIndex = sanArray[0] as Int?
                generalNameIndex?.let {
                    // Type code 1 is rfc822Name, whose value the platform gives as a String rather
                    // than bytes.
                    if (it == 1) {
                        sanVal = sanVal + RFC822_PREFIX + (sanArray[1] as String?) + ", "
                    }
                }
            }
        }
    } catch (e: CertificateParsingException) {
        LanriLorLog.error(TAG, "Certificate parse exception while parsing RFC 822 SAN value.", e)
    }
    //this is to remove the trailing ", "
    return if (sanVal.length > 2) sanVal.substring(0, sanVal.length - 2) else sanVal
}

/**
 * True only when the nonRepudiation bit is set. A certificate without a key usage extension gives
 * false.
 */
fun X509Certificate.isNonRepudiationKeyUsageType(): Boolean {
    return getKeyUsageType().contains(NON_REPUDIATION)
}
