/*
 * Provides pinned trust from a certificate bundled in the app assets. That is either a single
 * X.509 CA file or a password-protected PKCS12 store, chosen by the TrustSpecs subtype.
 * initSystemTrust turns that store into a local trust manager before building the base system
 * manager, and checkPinnedChain validates against it. Trust material is always reported present,
 * so the base class never skips the pinned check.
 */
package com.lanrilor.certpinning

import android.content.Context
import com.lanrilor.util.LanriLorLog
import com.lanrilor.util.IoUtils
import java.io.InputStream
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class LocalCertificateTrustManager(targetHost: String, trustSpecs: TrustSpecs)  : BaseTrustManager(targetHost, trustSpecs) {

    private var localTrustManager : X509TrustManager? = null

    override val hasTrustMaterial: Boolean
        get() = true

    private fun loadCaKeyStore(context: Context, trustSpecs: TrustSpecs): KeyStore {
        // Throws IllegalArgumentException for any other subtype, and smart-casts trustSpecs so
        // that assetId can be read.
        require(trustSpecs is TrustSpecs.LocalAssetTrustSpecs)
        val cf = CertificateFactory.getInstance("X.509")
        var caInput: InputStream? = null
        try {
            caInput = context.assets.open(trustSpecs.assetId)
            val ca = cf.generateCertificate(caInput) as X509Certificate
            LanriLorLog.debug(
                TAG,
                "ca=" + ca.subjectDN
            )

            // Create a KeyStore containing our trusted CAs
            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType)
            // Loading with null creates an empty in-memory store, which must happen before an
            // entry can be set. The single CA goes under the alias "ca".
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

            return keyStore
        } finally {
            caInput?.close()
        }
    }

    private fun loadPkcs12KeyStore(context: Context, trustSpecs : TrustSpecs) : KeyStore {
        require(trustSpecs is TrustSpecs.PasswordAssetTrustSpecs)
        var trustStore: KeyStore
        var assetManagerStream: InputStream? = null
        try {
            trustStore = KeyStore.getInstance("PKCS12")
            assetManagerStream = context.assets.open(trustSpecs.assetId)
            // Any failure here, including a wrong password, is rethrown as a RuntimeException that
            // propagates out of initSystemTrust.
            trustStore.load(assetManagerStream, trustSpecs.password.toCharArray())
        } catch (ex: Exception) {
            throw RuntimeException("could not load auto discovery trust store", ex)
        } finally {
            IoUtils.closeQuietly(assetManagerStream)
        }
        return trustStore
    }

    private fun createLocalTrustManager(context: Context): X509TrustManager? {
        // Load the trust material from the configured asset
        val keyStore : KeyStore = when(trustSpecs){
            is TrustSpecs.PasswordAssetTrustSpecs -> loadPkcs12KeyStore(context, trustSpecs)
            is TrustSpecs.LocalAssetTrustSpecs -> loadCaKeyStore(context, trustSpecs)
            else -> throw IllegalArgumentException("Invalid trust specs")
        }

        // Errors from loading the asset are not caught here; only factory errors produce a null
        // result.
        try {
            val tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
            tmf.init(keyStore)

            // Returns the first X509TrustManager the factory produces; if there is none, a warning
            // is logged and null is returned.
            for (trustManager in tmf.trustManagers) {
                if (trustManager is X509TrustManager) {
                    return trustManager
                }
            }
        } catch (e: Exception) {
            LanriLorLog.errorWithCause(TAG, "Could not create trust manager from asset credentials", e)
            return null
        }
        LanriLorLog.warn(TAG, "A valid local trust manager was not found")
        return null
    }

    @Throws(CertificateException::class)
    override fun checkPinnedChain(
        host: InetAddress,
        chain: Array<out X509Certificate>,
        authType: String
    ) {
        // A null manager throws here; the base class catches that and treats it like a pin
        // mismatch.
        if(localTrustManager == null) throw IllegalStateException("Local Trust Manager must not be null")

        try {
            localTrustManager?.checkServerTrusted(chain, authType)
        }
        catch (e : Exception) {
            // Wraps any validation error with targetHost for the base class's failure handling.
            throw SSLPinningCertificateException(targetHost, e)
        }
    }

    override fun initSystemTrust(): BaseTrustManager {
        // The local manager is built first, so an asset error stops initialisation before either
        // manager is assigned.
        localTrustManager = createLocalTrustManager(context)
        return super.initSystemTrust()
    }

    companion object {
        private const val TAG = "LocalCertificateTrustManager"
    }
}
