/*
 * Builds YubiKeyPromptActivity intents that run CertificateOperation once a YubiKey connects as a
 * smart card, then turns fetched certificates into stored credentials. The purpose extra selects
 * the branch. The fetch purpose reads each requested PIV slot into a Bundle keyed by slot number.
 * Any other purpose runs the single callback registered through createPendingIntent against the
 * open PivSession. pendingCallback is state shared between the intent builders and the connection
 * action, so only one session request can be pending at a time. importCertificates consumes the
 * fetch result and records, for each keystore type, a thumbprint, the certificate and its source
 * slot.
 */
package app.yubikey

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import credentials.manager.CredentialsManager
import cert.util.getCertificate
import cert.util.getThumbPrint
import com.bradaria.credentialext.KeyStoreType
import com.bradaria.credentialsframework.certificate.CredentialsHelper
import com.bradaria.credentialsframework.certificate.Provider
import com.bradaria.pivd.AppUtil
import com.yubico.yubikit.android.ui.YubiKeyPromptActivity
import com.yubico.yubikit.android.ui.YubiKeyPromptConnectionAction
import com.yubico.yubikit.core.application.CommandState
import com.yubico.yubikit.core.smartcard.ApduException
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.core.util.Pair
import com.yubico.yubikit.piv.PivSession
import com.yubico.yubikit.piv.Slot
import java.security.cert.X509Certificate
import org.koin.java.KoinJavaComponent.get

@SuppressLint("StaticFieldLeak")
object YubikeyCertManager {
    /**
     * CertificateOperation compares against these values when the key connects, so they must still
     * match what was written into the intent.
     */
    @VisibleForTesting
    var purposeExtraKey = "Yubikey_purpose_extra"
    @VisibleForTesting
    var purposeFetch = "purpose_fetch"
    @VisibleForTesting
    var purposeSession = "purpose_session"

    const val CERT_EXTRA_KEY = "Yubikey_cert_extra"
    /**
     * Set only by createPendingIntent while it is null, and cleared after CertificateOperation
     * runs it, so it holds at most one callback.
     */
    @VisibleForTesting
    var pendingCallback: ((PivSession) -> Unit)? = null
        private set

    @JvmStatic
    fun createFetchIntent(context: Context): Intent =
        YubiKeyPromptActivity.createIntent(context, CertificateOperation::class.java).apply {
            putExtra(purposeExtraKey, purposeFetch)
            // Requests every PIV slot. CertificateOperation skips the attestation slot when
            // reading.
            putExtra(SlotExtras.SLOT_ID_KEY, Slot.values().map { s -> s.value }.toIntArray())
        }

    /**
     * Uses the same fetch purpose for a single slot, so the result bundle holds at most that one
     * key.
     */
    fun createSlotIntent(context: Context, slotValue: Int): Intent =
        YubiKeyPromptActivity.createIntent(context, CertificateOperation::class.java).apply {
            putExtra(purposeExtraKey, purposeFetch)
            putExtra(SlotExtras.SLOT_ID_KEY, intArrayOf(slotValue))
        }

    /**
     * When a callback is already pending, returns null and keeps the existing one, so the new
     * block is never run.
     */
    fun createPendingIntent(context: Context, block: (PivSession) -> Unit): Intent? =
        if (pendingCallback == null) {
            pendingCallback = block
            YubiKeyPromptActivity.createIntent(context, CertificateOperation::class.java).apply {
                putExtra(purposeExtraKey, purposeSession)
            }
        } else {
            null
        }


    class CertificateOperation : YubiKeyPromptConnectionAction<SmartCardConnection>(SmartCardConnection::class.java) {
        override fun onYubiKeyConnection(connection: SmartCardConnection, extras: Bundle?, commandState: CommandState?): Pair<Int, Intent> {
            val piv = PivSession(connection)
            // Missing extras or a non-String purpose yields null, which falls into the else branch
            // just like the session purpose.
            val purpose = extras?.get(purposeExtraKey)
            when (purpose as? String) {
                purposeFetch -> {
                    val slotIds = extras?.getIntArray(SlotExtras.SLOT_ID_KEY)
                    val bundle = Bundle().apply {
                        slotIds?.forEach { slotId ->
                            try {
                                if (slotId != Slot.ATTESTATION.value) {
                                    // The key is the slot value as text, which importCertificates
                                    // later turns back into an Int for setYubikeySlot.
                                    this.putSerializable(slotId.toString(), piv.getCertificate(Slot.fromValue(slotId)))
                                }
                            } catch (e: ApduException) {
                                // Slots that fail to read are skipped
                            }
                        }
                    }
                    // Always returns RESULT_OK, even when no slot could be read and the bundle is
                    // empty.
                    return Pair(Activity.RESULT_OK, Intent().apply { putExtra(CERT_EXTRA_KEY, bundle) })
                }
                else -> {
                    // With no pending callback, the session opens, nothing runs and the result is
                    // still OK.
                    pendingCallback?.let {
                        try {
                            it(piv)
                        } finally {
                            // Cleared after the callback runs so createPendingIntent can register
                            // again. If the callback throws, it is cleared as well.
                            clearPendingCallback()
                        }
                    }
                    return Pair(Activity.RESULT_OK, Intent())
                }
            }
        }
    }

    @JvmStatic
    fun importCertificates(context: Context, intent: Intent?) {
        val certBundle = intent?.getBundleExtra(CERT_EXTRA_KEY)

        // A cancelled prompt (no intent) or a key with no readable slot (empty bundle) keeps the
        // stored YubiKey credentials; otherwise they are replaced by the certificates read.
        if (certBundle == null || certBundle.isEmpty) {
            return
        }
        get(CredentialsManager::class.java).deleteByProvider(Provider.YUBIKEY.toString())

        // Maps each slot-number key to its certificate, casting each stored value to
        // X509Certificate.
        val certMap = certBundle?.keySet()?.associate { key ->
            key to (certBundle.getSerializable(key) as X509Certificate)
        }

        certMap?.let {
            val certList = certMap.values.toList()

            // For each keystore type, getCertificate picks at most one certificate from all those
            // read. A type with no match is skipped.
            KeyStoreType.values().forEach { keyStoreType ->
                val signerCert = certList.getCertificate(keyStoreType)
                signerCert?.also { cert ->
                    CredentialsHelper.saveThumbprint(keyStoreType, cert.getThumbPrint())
                    CredentialsHelper.insertCertificate(cert, Provider.YUBIKEY.toString(), "")
                    // Looks up the slot key whose certificate equals the chosen one. The
                    // certificate came from this map, so a match exists. If two slots hold equal
                    // certificates, the first in the map's iteration order wins.
                    AppUtil.getInstance(context).setYubikeySlot(certMap.filter { entry ->
                        entry.value == cert
                    }.keys.first().toInt(), keyStoreType.id)
                }
            }
        }

        // Runs even when no certificate matched a keystore type.
        CredentialsHelper.syncThumbprints()
    }

    /**
     * Also lets a caller drop a callback whose prompt never connected, so createPendingIntent
     * accepts a new one.
     */
    fun clearPendingCallback() {
        pendingCallback = null
    }
}
