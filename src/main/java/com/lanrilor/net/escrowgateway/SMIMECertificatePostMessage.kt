/*
 * Builds a JSON POST that sends the escrow gateway certificate stored on the device and keeps the
 * raw response bytes. The body comes from getPostDataInput, not getPostData, and goes to the url
 * given at construction. The headers carry the requested version and the correlation id.
 */
package com.lanrilor.net.escrowgateway

import android.util.Base64
import com.lanrilor.net.HttpPostMessage
import com.lanrilor.net.ServerAddress
import com.lanrilor.storage.DefaultSDKKeyStore
import com.lanrilor.storage.SDKKeyStore
import java.io.InputStream
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.get

class SMIMECertificatePostMessage(
    val url: String,
    val correlationId: String,
    val version: SMIMECertRequestViaEscrowGateway.Version) : HttpPostMessage(""), KoinComponent {

    /**
     * Set only by onResponse when it gets non-null bytes; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var responsePayload: ByteArray

    override fun getContentType(): String {
        return "application/json"
    }

    override fun getCustomHttpHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["Accept"] = """application/json;version=${version.value}"""
        headers["x-correlation-id"] = correlationId
        return headers
    }

    override fun getPostData(): ByteArray {
        // Empty, because the JSON body is streamed from getPostDataInput instead.
        return ByteArray(0)
    }

    override fun getPostDataInput(): InputStream {
        val jsonObject = JSONObject()
        val keyStore = get<DefaultSDKKeyStore>()
        val publicCertificate = keyStore.getEntries("escrowGateway")?.get(0)
        // If the first entry under that alias is not a certificate entry, or it holds no
        // certificate, the body is sent as the empty JSON object "{}".
        if (publicCertificate is SDKKeyStore.Entry.CertificateEntry) {
            val certificate: java.security.cert.X509Certificate? = publicCertificate.certificate
            if (null != certificate) {
                val encodedCertificate = Base64.encodeToString(certificate.encoded, Base64.DEFAULT)
                jsonObject.put("encryption_certificate", encodedCertificate)
                jsonObject.put("encryption_algorithm", "2.16.840.1.101.3.4.1.42")
            }
        }
        return jsonObject.toString().byteInputStream()
    }

    override fun getServerAddress(): ServerAddress {
        return ServerAddress.parse(url, false)
    }

    override fun onResponse(bytes: ByteArray?) {
        if (bytes != null) {
            this.responsePayload = bytes
        }
    }
}
