/*
 * Validates TLS server chains against pinned trust material that subclasses supply, and in some
 * cases falls back to the platform default trust manager. The socket layer calls onConnect to
 * record the peer address and port. checkServerTrusted then selects the certificates to check by
 * depth and calls checkPinnedChain. Success and failure are reported through the
 * PinningFailureListener resolved from Koin. initSystemTrust builds the fallback manager and
 * returns the same instance.
 */
package com.lanrilor.certpinning

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.LanriLorLog
import org.koin.java.KoinJavaComponent
import java.net.InetAddress
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Base trust manager that checks the server chain against pinned trust material
 * and falls back to the system trust manager when pinning is not enforced.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
abstract class BaseTrustManager(protected val targetHost: String, protected val trustSpecs : TrustSpecs) : X509TrustManager, PinnedSocketFactory.ConnectListener {

    private var systemTrustManager : X509TrustManager? = null
    /**
     * Both values are resolved from Koin when the object is constructed, so Koin must already
     * provide a Context and a PinningFailureListener before any subclass is created.
     */
    protected val context: Context = KoinJavaComponent.get(Context::class.java)
    private val pinningStore =  KoinJavaComponent.get(PinningFailureListener::class.java)

    /**
     *  Builds the platform default trust manager.
     */
    @VisibleForTesting
    private fun createSystemTrustManager(): X509TrustManager {
        try {
            val tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            tmf.init(null as KeyStore?)
            return tmf.trustManagers[0] as X509TrustManager
        }
        catch (e: NoSuchAlgorithmException) {
            throw IllegalArgumentException(e)
        }
    }

    /**
     * Only onConnect sets this, and checkServerTrusted reads it on the pinned path, so onConnect
     * must run first or that read throws UninitializedPropertyAccessException.
     */
    private lateinit var host: InetAddress
    private var port : Int = 0

    /**
     * When false, checkServerTrusted skips pinning and validates against the system trust manager
     * only.
     */
    protected abstract val hasTrustMaterial : Boolean

    /**
     * True when any of the three strict sources is on; in that case a pinning failure is thrown
     * rather than retried against system trust.
     */
    private val isTrustFallbackAllowed:Boolean get() = PinningState.isStrictEnabled(context) || PinningState.isStrictModeActive() || trustSpecs.strict

    @Throws(CertificateException::class)
    private fun checkSystemTrust(chain: Array<out X509Certificate>, authType: String) {
        LanriLorLog.debug(TAG, "Validating server trust with system trust manager")
        systemTrustManager?.checkServerTrusted(chain, authType)
        LanriLorLog.debug(TAG, "Certificated trusted by system.")
    }

    override fun onConnect(host: InetAddress, port: Int) {
        this.host = host
        this.port = port
    }

    @Throws(CertificateException::class)
    protected abstract fun checkPinnedChain(
        host: InetAddress,
        chain: Array<out X509Certificate>,
        authType: String
    )

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException()
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {

        // An empty chain is rejected before anything else, even when no trust material exists.
        if (chain.isEmpty()) {
            LanriLorLog.info(TAG, "No Certificate chain from server")
            throw CertificateException("SSL pinning failure enforced: No server certificate")
        }

        if(!hasTrustMaterial) {
            LanriLorLog.info(TAG, "Trust Material unavailable")
            checkSystemTrust(chain, authType)
            return
        }

        // For a three-certificate chain, LEAF yields one element, so
        // certificates[certificates.size - 1] below is the leaf; any other depth passes the whole
        // chain.
        val certificates = when (trustSpecs.depth) {
            // LEAF checks only the first element of the chain, the server's own certificate.
            TrustSpecs.Depth.LEAF -> arrayOf(chain.first())
            else -> chain
        }

        try {
            LanriLorLog.debug(TAG, "Checking trust with ${trustSpecs.depth}")
            checkPinnedChain(host, certificates, authType)

            //Success
            if (host.hostName.isNotEmpty()) {
                pinningStore.markHostTrusted(host.hostName)
            }
            LanriLorLog.info(TAG, "checkServerTrusted: Server certificate pin match for $host")

            // A trusted connection to the console host reports the pending failures
            if(KoinJavaComponent.get(SDKDataModel::class.java).serverUrl.isNotEmpty() && KoinJavaComponent.get(SDKDataModel::class.java).serverUrl.contains(targetHost)){
                // This runs only when the SDK server URL is non-empty and contains targetHost as a
                // substring.
                pinningStore.reportPendingFailures(shouldDelete = true)
            }
        } catch (e: Exception) {
            // Any exception from the pinned check lands here, including a subclass's
            // IllegalStateException. The failure is stored before the strict decision is made.
            LanriLorLog.warn(TAG, "checkServerTrusted: Error matching certificate -> ${e.message}")

            // Record the pinning failure for this host
            pinningStore.storeFailure(SSLPinningFailureHostRecord(host.hostName, port), trustSpecs, certificates[certificates.size - 1])

            // Strict pinning fails the request instead of falling back to system trust
            if (isTrustFallbackAllowed) {
                // In the strict branch the failure is recorded a second time through
                // recordFailure. The request then fails with the host name and the original
                // message.
                pinningStore.recordFailure(host.hostName, trustSpecs, certificates[certificates.size-1])

                //Do a failure case, don't ever fall through
                LanriLorLog.error(TAG, "checkServerTrusted: Failing request")
                throw SSLPinningCertificateException(host.hostName, e.message)
            } else {
                // Otherwise the full original chain, not the depth slice, goes to system trust,
                // and any CertificateException it throws propagates.
                checkSystemTrust(chain, authType)
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }

    companion object { private const val TAG = "ExtendedX509TrustManager" }

    /**
     * This is open so subclasses can build their own trust material before calling super; it
     * returns this so it can be chained after construction.
     */
    open fun initSystemTrust(): BaseTrustManager {
        systemTrustManager = createSystemTrustManager()
        return this
    }

    /**
     * Replaces the system trust manager; intended for tests.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun setTrustManager(trustManager: X509TrustManager) {
        systemTrustManager = trustManager
    }
}
