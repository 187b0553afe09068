/*
 * Static helpers for derived credentials: wiping stored certificates and the derived store,
 * keeping an activation flag in the Koin-provided "defaultSharedPrefs", and turning an
 * X509Certificate into a Credentials record for CredentialsManager. Dependencies come from Koin on
 * each call, except the application Context, which is resolved once when the object initializes.
 * saveThumbprint keeps thumbprints per KeyStoreType in "applicationSharedPrefs" until
 * syncThumbprints groups them, writes the type lists to CredentialsManager and blanks them.
 * requestPivdFetch picks a service target from hasKnoxPackage and starts it as a foreground
 * service.
 */
package com.bradaria.credentialsframework.certificate

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import androidx.core.content.ContextCompat
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.util.LanriLorLog
import com.vmware.xsw.opdata.OperationalData
import com.bradaria.credentialext.KeyStoreType
import credentials.manager.CredentialsManager
import derived.credentials.provider.DerivedCredentialsComponent
import cert.util.getCertificateString
import cert.util.getExtendedKeyUsageType
import cert.util.getKeyStoreType
import cert.util.getSANValueForRFC822
import cert.util.getSANValueForUPN
import cert.util.getThumbPrint
import java.security.cert.X509Certificate
import java.util.Date
import java.util.HashMap
import kotlin.jvm.JvmStatic
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.get

@SuppressLint("StaticFieldLeak")
object CredentialsHelper {

    /**
     * Resolved from Koin on first access to the object, so Koin must already be started; calling
     * the empty init method is enough to trigger this initialization.
     */
    private val appContext : Context = get(Context::class.java)

    @JvmStatic
    fun clearDerivedCredentials(): Boolean {

        val sdkContext = SDKContextHolder.getInstance()
        return when {
            // In the IDLE state nothing is deleted and false is returned; otherwise deletion
            // happens only when the application Context implements DerivedCredentialsComponent.
            sdkContext.state == SDKContext.State.IDLE -> false
            appContext is DerivedCredentialsComponent -> {
                //deleteAll to wipe certificates logic
                get(CredentialsManager::class.java).deleteAll()
                //clear credentials
                val derivedStore = appContext.getDerivedStore()!!
                // The non-null assertion above throws if the component returns no derived store.
                val credentialsCleared = derivedStore.clearCredentials()
                // The flag is reset only when clearing the store succeeds; the deleteAll result is
                // ignored, so the return value reflects clearCredentials alone.
                if (credentialsCleared)  setDcActivated(false)
                credentialsCleared
            }
            else -> false
        }
    }

    @JvmStatic
    fun deactivateDerivedCredentials(): Boolean {
        // Unlike clearDerivedCredentials, there is no SDK state check and no derived store;
        // success depends only on deleteAll.
        val certsDeleted = get(CredentialsManager::class.java).deleteAll()
        if (certsDeleted) setDcActivated(false)
        return certsDeleted
    }

    @JvmStatic
    fun isCredentialsAvailable(): Boolean = get(CredentialsManager::class.java).getAll().isNotEmpty()

    @JvmStatic
    fun formatDate(dateNumber: Long): String {
        val date = Date(dateNumber)
        // Date(Long) takes epoch milliseconds, and the formatter follows the device's date
        // settings, so output varies by locale.
        val formatter = DateFormat.getDateFormat(appContext)
        return formatter.format(date)
    }

    @JvmStatic
    fun isDcActivated(): Boolean {
        return get(SharedPreferences::class.java, named("defaultSharedPrefs")).getBoolean("is_dc_activated", false)
    }

    @JvmStatic
    fun hasKnoxPackage(): Boolean {
        // MATCH_SYSTEM_ONLY limits the scan to system packages; the loop returns true at the first
        // of the five listed names and false when none is present.
        val installedPackages: List<PackageInfo> = appContext.packageManager.getInstalledPackages(PackageManager.MATCH_SYSTEM_ONLY)
        installedPackages.forEach { packageInfo ->

            when (packageInfo.packageName){
                "com.samsung.knox.knoxtrustagent",
                "com.sec.knox.bluetooth",
                "com.samsung.knox.kss",
                "com.sec.knox.shortcutsms",
                "com.sec.knox.containeragent2" ->{
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    @Suppress("MagicNumber")
    fun insertCertificate(certificate: X509Certificate, certProvider: String, alias: String?) {

        val credentialsManager = get(CredentialsManager::class.java)

        val certificateName = certificate.subjectX500Principal.name
        val certificateIssuer = certificate.issuerDN.name
        val thumbprint = certificate.getThumbPrint()
        certificate.getKeyStoreType()
        val certificateExpiry = certificate.notAfter.time
        val keyUsageFlags = certificate.keyUsage
        val certData = certificate.getCertificateString()
        val enhancedKeyUsageTypes = certificate.getExtendedKeyUsageType()

        var certificateKeyUsage = ""
        var certificateEnhancedKeyUsage = ""

        if (keyUsageFlags != null) {
            // Each true key-usage bit adds its description plus ", "; for example, bits 0 and 2
            // set give "desc0, desc2, " before the trailing separator is trimmed.
            for (i in 0..8) {
                if (keyUsageFlags[i])
                    certificateKeyUsage += "${KeyUsage.fromIndex(i).getDescription()}, "
            }
        }

        val primarySubjectAlternativeNames = certificate.getSANValueForUPN()

        var certificateSAN = ""
        if (primarySubjectAlternativeNames.isNotEmpty())
            certificateSAN += "$primarySubjectAlternativeNames, "
        val secondarySubjectAlternativeNames = certificate.getSANValueForRFC822()
        if (secondarySubjectAlternativeNames.isNotEmpty())
            certificateSAN += "$secondarySubjectAlternativeNames, "

        // Drops the final ", "; for example, a UPN "u@x" and an RFC822 value "m@x" become "u@x,
        // m@x", and an empty string is left untouched.
        if (certificateSAN.length > 2) certificateSAN = certificateSAN.substring(0, (certificateSAN.length - 2))

        for (enhancedKeyUsage in enhancedKeyUsageTypes) {
            certificateEnhancedKeyUsage += enhancedKeyUsage.name + ", "
        }
        //Strip trailing commas
        if (certificateKeyUsage.length > 2) certificateKeyUsage = certificateKeyUsage.substring(0, (certificateKeyUsage.length - 2))
        if (certificateEnhancedKeyUsage.length > 2) certificateEnhancedKeyUsage = certificateEnhancedKeyUsage.substring(0, (certificateEnhancedKeyUsage.length - 2))

        // The insert happens inside the log string template, so its result is logged; an empty
        // string is passed between alias and the SAN list.
        LanriLorLog.log(HelperTag.TAG, "inserting certificate $certificateName to Db ${credentialsManager.insert(Credentials(certificateName,
                certProvider, certificateIssuer, thumbprint,
                certificateKeyUsage,
                certificateEnhancedKeyUsage,
                certificateExpiry,
                alias,
                "",
                certificateSAN,
                certData))}")

    }

    /**
     * Keyed by type name, so a later save for the same type overwrites the earlier thumbprint;
     * apply writes asynchronously.
     */
    @JvmStatic
    fun saveThumbprint(type: KeyStoreType, thumbprint: String) = get(SharedPreferences::class.java, named("applicationSharedPrefs")).edit().putString(type.getTypeName(), thumbprint).apply()

    @JvmStatic
    fun requestPivdFetch() {
        // The same action string is both the intent action and the "pivd_action" value in the
        // bundle nested under "pivd_data".
        val intent = Intent("com.lanrilor.admin.samsungelm.pivd.fetch")
        val bundle = Bundle(1).apply {
            putString("pivd_action", "com.lanrilor.admin.samsungelm.pivd.fetch")
        }
        when {
            // Both targets are in the same package; only the service class changes with the
            // hasKnoxPackage result.
            !hasKnoxPackage() -> {
                intent.component = ComponentName("com.lanrilor.androidagent", "com.lanrilor.agent.enterprise.oem.samsung.pivd.PIVDService")
            }
            else -> {
                intent.component = ComponentName("com.lanrilor.androidagent", "com.lanrilor.library.samsungelm.knox.command.pivd.PIVDReceiverService")
            }
        }
        intent.putExtra("pivd_data", bundle)
        // From API 26 the started service must call startForeground soon after, or the system
        // stops it.
        ContextCompat.startForegroundService(appContext, intent)
    }

    @JvmStatic
    @SuppressLint("ApplySharedPref")
    fun setDcActivated(value: Boolean){
        get(SharedPreferences::class.java, named("defaultSharedPrefs")).edit().putBoolean("is_dc_activated", value).commit()
        // commit writes synchronously, so the flag is persisted before the event; an event is
        // generated only on activation, never on reset.
        if(value) {
            OperationalData.generateEvent(OperationalData.ActivityType.User)
        }
    }

    @JvmStatic
    @Suppress("unused")
    fun init() {}

    @JvmStatic
    fun syncThumbprints(){
        val thumbprintMap = HashMap<String,String?>()
        val preferences = get(SharedPreferences::class.java, named("applicationSharedPrefs"))
        KeyStoreType.values().forEach {
            preferences.getString(it.getTypeName(), "").apply {

                // Groups types sharing a thumbprint: if two types both hold "T", the map ends with
                // "T" -> "TypeA, TypeB". Null or empty stored values are skipped.
                val typesList = thumbprintMap[this]


                if (!TextUtils.isEmpty(this)){
                    thumbprintMap[this] = if(thumbprintMap.containsKey(this)){
                        "$typesList, ${it.getTypeName()}"

                    } else{
                        "${it.getTypeName()}"
                    }

                }
            }
        }
        val credentialsManager = get(CredentialsManager::class.java)
        thumbprintMap.forEach { (thumbprint, type) ->
            credentialsManager.setCertType(thumbprint, type as String)
        }
        // Runs only after every grouped thumbprint has been passed to setCertType.
        credentialsManager.deleteEmptyCertTypes()

        // Blanking each entry means the next sync applies only thumbprints saved after this one;
        // these writes are asynchronous too.
        KeyStoreType.values().forEach {
            preferences.edit().putString(it.getTypeName(), "").apply()
        }

    }

}
