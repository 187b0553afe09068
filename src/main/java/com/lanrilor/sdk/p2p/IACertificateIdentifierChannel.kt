/*
 * Shares the alias used for IA certificate authentication between peers over a P2P channel.
 * fetchLocalData publishes the local alias read from console preferences. saveMergedData adds each
 * received alias to a string set stored under a separate preference key. The locally published
 * value and the collected set are kept apart.
 */
package com.lanrilor.sdk.p2p

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.util.LanriLorLog
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.koin.core.KoinComponent
import org.koin.core.get

class IACertificateIdentifierChannel(context: Context) :
    AbstractP2PChannel(context, Looper.getMainLooper()), KoinComponent {


    companion object {
        private const val CHANNEL_SUFFIX = "ia_certificate_identifier_channel"
        const val NAME = "IACertificateIdentifierChannel"
        const val TAG = "IACertificateIdentifierChannel"

        // Channel id is the server host followed by the group id and the channel suffix
        @JvmStatic
        fun buildIdentifier(context: Context): String {
            // The host and group id are derived as in CredentialChannel, and only the suffix
            // differs, so the two channels get distinct ids on the same server.
            val host = AbstractP2PChannel.getSharedPrefs(context).getString("host", "")!!.lowercase()
            var hostWithScheme = host
            if (!hostWithScheme.startsWith("http")) {
                hostWithScheme = "https://$hostWithScheme"
            }
            val hostUri = Uri.parse(hostWithScheme).host ?: ""
            val gId = AbstractP2PChannel.getSharedPrefs(context).getString("groupId", "")
            return hostUri + gId + CHANNEL_SUFFIX
        }
    }

    private val aliasKey = "IACertIdentifier"

    private fun getSecurePreferences(): SharedPreferences =
        get<SDKContext>().consolePreferences

    override fun getId(): String {
        return buildIdentifier(context)
    }

    override fun getName(): String {
        return NAME
    }

    override fun requiresSdkInit(): Boolean {
        return true
    }

    override fun fetchLocalData(timeout: Int, timeoutUnit: TimeUnit?): Bundle {
        val bundle = Bundle()
        val aliasString = getSecurePreferences().getString("awIACertAuthAlias", null)
        // If no alias is stored, null is put under the key, and a receiving peer's saveMergedData
        // returns false for it.
        bundle.putString(aliasKey, aliasString)
        return bundle
    }

    override fun shouldAcceptMerge(newData: Bundle?, oldData: Bundle?): Boolean {
        return true
    }

    override fun saveMergedData(data: Bundle?): Boolean {
        if (data != null) {
            val certSet = getSecurePreferences()
                .getStringSet("ia_p2p_prefs_key", null)
            val alias = data.getString(aliasKey)
            if (alias != null) {
                // The stored set is copied into a new HashSet before it is changed, since a set
                // returned by getStringSet must not be modified in place.
                val hashSet = HashSet<String>()
                certSet?.let {
                    hashSet.addAll(it)
                }
                // A duplicate alias causes no write and returns false. Only a new alias triggers
                // an asynchronous apply of the enlarged set.
                if (!hashSet.contains(alias)) {
                    hashSet.add(alias)
                    getSecurePreferences().edit().putStringSet("ia_p2p_prefs_key", hashSet).apply()
                    LanriLorLog.info(TAG, "P2P CertMap updated ")
                    return true
                }
            }
            return false
        }
        return false
    }
}
