package com.lanrilor.net.escrowgateway

import android.net.Uri
import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.net.HMACHeader
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.storage.DefaultSDKKeyStore
import com.lanrilor.storage.SDKKeyStore
import com.lanrilor.util.LanriLorLog
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.KoinComponent
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.util.UUID

/*

    This class is used to send requests to escrow gateway using different headers
    to get SMIMECertificates between Android device and server.

    A typical flow is...

         1) First call "sendPostRequest()" to send a POST message. This will return a "correlationId" and "payloadHash".

         2) Call "checkForResponse()" with the "correlationId" and "payloadHash" returned in previous step.
         If the server received the payload correctly, you can right away receive the response from server.
*/
class SMIMECertRequestViaEscrowGateway(val url: String,
                                       val groupId: String,
                                       val deviceId: String) : KoinComponent {

    @Suppress("UNUSED")
    companion object {
        const val ESCROW_GATEWAY_ALIAS = "escrowGateway"
    }

    private val logTag = "SMIMECertRequestViaEscrowGateway"

    /** The key to get the payload hash string */
    private val payloadHashKey = "payload_hash"

    /** The key to get the pkcs12 standard base64 string */
    private val pkcs12Key = "pkcs12"

    /** The key to get the password string */
    private val passwordKey = "password"

    /** The key to get the subject name string */
    private val subjectNameKey = "subject_name"

    /** The key to get the thumb print string */
    private val thumbprintKey = "thumbprint"

    /** This field keeps the password used for keystore encryption */
    @VisibleForTesting
    val keystorePassword = "keystore-password-placeholder".toCharArray()

    private fun addPayloadHash(url: String, strToAppend: String): String {
        return Uri.parse(url)
            .buildUpon()
            .appendQueryParameter("payload-hash", strToAppend)
            .toString()
    }

    data class Response(
        var statusCode: Int,
        var correlationId: String? = null,
        var payloadHash: String? = null,
        var encryption: List<CertificateInfo>? = null,
        var signing: List<CertificateInfo>? = null,
        var archived: List<CertificateInfo>? = null
    )

    data class CertificateInfo(val alias: String, val thumbPrint: String, val subjectCN: String)

    /**
     * This is the version of the POST request.
     */
    enum class Version(val value: Int) {

        VERSION_1(1),
        VERSION_2(2)
    }

    /**
     * Parse JSONObject and JSONArray, and persist the certificate information in the keystore.
     * @param smimeCertificate the JSONObject or JSONArray that holds the certificate data
     * @return the list of CertificateInfo created via JSON
     */
    private fun parseCertificateInfos(smimeCertificate: Any): List<CertificateInfo> {
        when (smimeCertificate) {
            is JSONObject -> {
                LanriLorLog.debug(logTag, "Create CertificateInfo from JSONObject")
                // Each certificate is imported into the SDK keystore under its thumbprint before
                // its CertificateInfo is built, so a parse failure later can leave earlier
                // certificates already saved.
                val pkcs12 = Base64.decode(smimeCertificate.getString(pkcs12Key), Base64.DEFAULT)
                val password = smimeCertificate.getString(passwordKey).toCharArray()
                val identifier = smimeCertificate.getString(thumbprintKey)
                val alias = importKeyPair(pkcs12, password, identifier)
                val encryptionTP = smimeCertificate.getString(thumbprintKey)
                val encryptionSubjectCN = smimeCertificate.getString(subjectNameKey)
                return listOf(CertificateInfo(alias, encryptionTP, encryptionSubjectCN))
            }
            is JSONArray -> {
                LanriLorLog.debug(logTag, "Create CertificateInfo from JSONArrayObject. Array length: ${smimeCertificate.length()}")
                val certificateInfos = mutableListOf<CertificateInfo>()
                val length = smimeCertificate.length()
                for (i in 0 until length) {
                    // Every element must be an object with pkcs12, password, thumbprint and
                    // subject_name keys, or the whole parse throws; an empty array yields an empty
                    // list.
                    val pkcs12 = Base64.decode(smimeCertificate.getJSONObject(i).getString(pkcs12Key), Base64.DEFAULT)
                    val password = smimeCertificate.getJSONObject(i).getString(passwordKey).toCharArray()
                    val identifier = smimeCertificate.getJSONObject(i).getString(thumbprintKey)
                    val alias = importKeyPair(pkcs12, password, identifier)
                    val certificateTP = smimeCertificate.getJSONObject(i).getString(thumbprintKey)
                    val certificateSubjectCN = smimeCertificate.getJSONObject(i).getString(subjectNameKey)
                    certificateInfos.add(CertificateInfo(alias, certificateTP, certificateSubjectCN))
                }
                return certificateInfos
            }
            else -> {
                LanriLorLog.debug(logTag, "Unable to parse JSON object, unsupported object type")
                // Any other value type is ignored rather than treated as an error, so the matching
                // Response field holds an empty list.
                return emptyList()
            }
        }
    }

    /**
     * Creates the self-signed key pair for the escrow gateway on first use and stores it in the SDK keystore
     * via importKeyPair(). Its private key is used to decrypt the certificate data of the responses.
     */
    private fun initKeyStore() {
        LanriLorLog.debug(logTag, "Initializing keystore for escrow gateway")
        val keyStore = getKoin().get<DefaultSDKKeyStore>()

        // Holding the lock across the check and the import stops two calls on this instance from
        // both generating a key pair; separate instances do not share this lock.
        synchronized(this) {
            if (!keyStore.hasEntries(ESCROW_GATEWAY_ALIAS)) {
                LanriLorLog.debug(logTag, "Escrow gateway is called for the first time, creating keypair")
                // The generated PKCS12 is protected with keystorePassword, which importKeyPair
                // needs to read its private key back.
                val openSSLKeyStore = getKoin().get<OpenSslCipher>().generateSelfSignedPkcs12("Example Corp self-signed key for escrow gateway", 365, keystorePassword)
                importKeyPair(openSSLKeyStore, keystorePassword, ESCROW_GATEWAY_ALIAS)
            }
        }
    }

    /**
     * Takes the PKCS12 key and puts it into the SDK keystore.
     * @param pkcs12 the key in standard PKCS12
     * @param password the password used to encrypt the key
     * @param identifier the identifier string used for persist
     * @return the keystore entry alias.
     */
    private fun importKeyPair(pkcs12: ByteArray, password: CharArray, identifier: String): String {
        val keyStore = loadPkcs12KeyStore(pkcs12, password)
        // Only the first alias in the PKCS12 is imported; any further entries are dropped.
        val alias = keyStore.aliases().let {
            if (it.hasMoreElements()) {
                it.nextElement()
            } else {
                throw IllegalStateException("KeyStore can't be empty")
            }
        }
        // A certificate-only entry has no key under the alias, so it is rejected instead of saved.
        val privateKey = keyStore.getKey(alias, password) ?: throw IllegalStateException("KeyStore doesn't contain private key")
        val sdkKeyStore = getKoin().get<DefaultSDKKeyStore>()
        // Saving under an identifier that already has entries depends on DefaultSDKKeyStore
        // behaviour; parseResponse reads only index 0 of the escrow gateway entries.
        sdkKeyStore.save(identifier,
                SDKKeyStore.Entry.PrivateKeyEntry(
                        alias,
                        privateKey as java.security.PrivateKey,
                        keyStore.getCertificateChain(alias)))
        return alias
    }

    /** Just a wrapper method to load PKCS12 keystore with no extra encoding */
    @VisibleForTesting
    fun loadPkcs12KeyStore(p12: ByteArray, pwd: CharArray): KeyStore = try {
        KeyStore.getInstance("PKCS12").apply {
            load(ByteArrayInputStream(p12), pwd)
        }
    } catch (e: Exception) {
        // Any load failure, such as a wrong password or malformed bytes, surfaces as a
        // RuntimeException with the cause attached.
        throw RuntimeException("Could not save PKCS12 to keystore", e)
    }

    @VisibleForTesting
    fun parseResponse(statusCode: Int, responseJson: ByteArray): Response {
        return Response(statusCode).apply {
            LanriLorLog.debug(logTag, "Parsing response")
            val sdkKeyStore = getKoin().get<DefaultSDKKeyStore>()
            val keyStoreEntries = sdkKeyStore.getEntries(ESCROW_GATEWAY_ALIAS)
            // Only the first entry under the escrow gateway alias is used; if none exist the cast
            // fails, so initKeyStore() must have run before any response is parsed.
            val escrowGatewayKeyPair = keyStoreEntries?.get(0) as SDKKeyStore.Entry.PrivateKeyEntry
            val jsonObject = JSONObject(String(responseJson))
            // The certificate data arrives encrypted to the escrow gateway key pair; only the
            // payload hash is read in the clear.
            val encryptionCertificateData = Base64.decode(jsonObject.get("encryption_certificate_data").toString(), Base64.DEFAULT)
            val decryptedData = getKoin().get<OpenSslCipher>().decrypt(encryptionCertificateData, escrowGatewayKeyPair.privateKey)
            this.payloadHash = jsonObject.get(payloadHashKey).toString()
            val decryptedObject = JSONObject(String(decryptedData))
            val smimeCertificates = decryptedObject.getJSONObject("smime_certificates")
            if (smimeCertificates.has("encryption")) {
                val smimeCertificate = smimeCertificates.get("encryption")
                encryption = parseCertificateInfos(smimeCertificate)
            }
            if (smimeCertificates.has("signing")) {
                val smimeCertificate = smimeCertificates.get("signing")
                signing = parseCertificateInfos(smimeCertificate)
            }
            if (smimeCertificates.has("archived")) {
                // Unlike "encryption" and "signing", which may be a single object or an array,
                // "archived" must be an array or getJSONArray throws.
                val smimeCertificate = smimeCertificates.getJSONArray("archived")
                archived = parseCertificateInfos(smimeCertificate)
            }
        }
    }

    /** Call this method to see if the server has any response for the given payload hash as GET request. */
    fun checkForResponse(correlationId: String, payloadHash: String): Response {
        // An empty correlation id is rejected before any network call; an empty payload hash is
        // still sent as an empty query value.
        if (correlationId.isEmpty()) {
            throw IllegalStateException("CorrelationId can't be empty. Make sure to call send() before calling checkForResponse")
        }
        LanriLorLog.debug(logTag, "Sending GET request")
        return SMIMECertificateGETMessage(addPayloadHash(url, payloadHash), correlationId).apply {
            // A fresh session key is read per request, so the HMAC header matches the current
            // session.
            val sessionKey = this@SMIMECertRequestViaEscrowGateway.getKoin().get<SDKDataModel>().getHmacToken()
            setHMACHeader(HMACHeader(sessionKey, groupId, deviceId))
            send()
        }.let {
            when (it.getResponseStatusCode()) {
                200 -> {
                    LanriLorLog.debug(logTag, "GET request is successful with status code 200")
                    parseResponse(it.getResponseStatusCode(), it.responsePayload).apply {
                        // The id passed in is copied into the parsed result because the response
                        // body does not carry it.
                        this.correlationId = correlationId
                    }
                }
                else -> {
                    LanriLorLog.debug(logTag, "GET request failed with status code ${it.getResponseStatusCode()}")
                    // On any non-200 status the Response carries the status and id but no payload
                    // hash or certificates.
                    Response(it.getResponseStatusCode(), correlationId)
                }
            }
        }
    }

    /** Call this method to send the POST request to the escrow gateway with a new correlationId. */
    fun sendPostRequest(version: Version): Response {
        // The key pair must exist before the server can encrypt the reply to it, so it is created
        // before the POST is sent.
        initKeyStore()
        LanriLorLog.debug(logTag, "Sending POST request")
        // A new random id is made per POST; the caller must keep it, with the returned payload
        // hash, to poll via checkForResponse().
        val correlationId = UUID.randomUUID().toString()
        return SMIMECertificatePostMessage(url, correlationId, version).apply {
            val sessionKey = this@SMIMECertRequestViaEscrowGateway.getKoin().get<SDKDataModel>().getHmacToken()
            setHMACHeader(HMACHeader(sessionKey, groupId, deviceId))
            send()
        }.let {
            when (it.getResponseStatusCode()) {
                200 -> {
                    LanriLorLog.debug(logTag, "POST request is successful with status code 200")
                    parseResponse(it.getResponseStatusCode(), it.responsePayload).apply {
                        this.correlationId = correlationId
                    }
                }
                // 202 means the certificates are not ready; the body then carries only the payload
                // hash needed for polling.
                202 -> {
                    LanriLorLog.debug(logTag, "POST request is successful, response is pending")
                    val responsePayloadStr = JSONObject(String(it.responsePayload))
                    Response(it.getResponseStatusCode(), correlationId, responsePayloadStr.get(payloadHashKey).toString())
                }
                else -> {
                    LanriLorLog.debug(logTag, "POST request failed with status code ${it.getResponseStatusCode()}")
                    Response(it.getResponseStatusCode(), correlationId)
                }
            }
        }
    }
}
