/*
 * Keeps an ordered list of certificates and returns each one as PEM-encoded bytes by index.
 * Certificates are added one at a time through addCertificate, or all at once from an X.509 list
 * in list order by the secondary constructor. Encoding happens again on every read.
 */
package com.lanrilor.revocationcheck

import androidx.annotation.Keep
import com.lanrilor.app.ComponentMarker
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.PemUtils
import java.io.IOException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.util.Collections

@ComponentMarker
@Keep
open class CertificateChainAsList {

    /**
     * Each single call is synchronized on the list, but a size check followed by an index read is
     * two separate calls.
     */
    private val certificateList: MutableList<Certificate> = Collections.synchronizedList(mutableListOf())

    constructor()
    constructor(certList: List<X509Certificate>) : this() {
        certList.forEach {
            addCertificate(it)
        }
    }

    fun addCertificate(cert: Certificate) {
        certificateList.add(cert)
    }

    /**
     * An out-of-range index throws; null means only that encoding failed.
     */
    fun getCertificate(index: Int): ByteArray? {
        val cert = certificateList[index];
        return try {
            PemUtils.encodeCertificatePem(cert)
        } catch (e: CertificateEncodingException) {
            LanriLorLog.error(TAG, "unable to retrieve recipient certificate due to bad encoding, return null", e)
            null
        } catch (e: IOException) {
            LanriLorLog.error(TAG, "unable to retrieve recipient certificate returning null", e)
            null
        }
    }

    fun getSize(): Int{
        return certificateList.size
    }

    /**
     * Later certificates shift down one index.
     */
    fun removeCertificate(index: Int) {
        this.certificateList.removeAt(index)
    }

    companion object {
        private const val TAG = "CertificateChainAsList"
    }

}
