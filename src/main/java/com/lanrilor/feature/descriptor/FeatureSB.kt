/*
 * Decides whether the running device and app satisfy a WS1SDKDescriptor. isEligible runs five
 * groups of checks in a fixed order and stops at the first one that fails. Each group compares
 * descriptor lists against a live value read from Build, the JVM, the default Locale, injected
 * Koin objects or AppInfoUtils. A null list imposes no constraint, while a present list must
 * contain the current value. Dependencies are injected inside each check, so they are resolved
 * only when the matching field is set.
 */
package com.lanrilor.feature.descriptor

import android.content.Context
import android.os.Build
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import com.lanrilor.util.AppInfoUtils
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Locale

class FeatureSB : KoinComponent {

    /**
     * The API-level list uses an exact contains. Every string list is compared entry by entry
     * after trimming and ignoring case, so " Samsung" matches a MANUFACTURER of "samsung". An
     * empty list matches nothing and rejects every device.
     */
    private fun matchesDevice(descriptor: WS1SDKDescriptor): Boolean {
        descriptor.os?.let { osValues ->
            if (!osValues.contains(Build.VERSION.SDK_INT)) return false
        }
        descriptor.oem?.let { oemValues ->
            if (!oemValues.any { it.trim().equals(Build.MANUFACTURER, ignoreCase = true) }) return false
        }
        descriptor.model?.let { modelValues ->
            if (!modelValues.any { it.trim().equals(Build.MODEL, ignoreCase = true) }) return false
        }
        descriptor.arch?.let { archValues ->
            if (!archValues.any { it.trim().equals(System.getProperty("os.arch"), ignoreCase = true) }) return false
        }
        return true
    }

    private fun matchesSdkIdentity(descriptor: WS1SDKDescriptor): Boolean {
        descriptor.consoleVersion?.let { versionValues ->
            val sdkDataModel: SDKDataModel by inject()
            val version = sdkDataModel.getConsoleVersion()
            if (!versionValues.any { it.trim().equals(version, ignoreCase = true) }) return false
        }
        descriptor.consoleURL?.let { urlValues ->
            val sdkDataModel: SDKDataModel by inject()
            val url = sdkDataModel.serverUrl
            if (!urlValues.any { it.trim().equals(url, ignoreCase = true) }) return false
        }
        descriptor.groupID?.let { groupIdValues ->
            val sdkDataModel: SDKDataModel by inject()
            val groupId = sdkDataModel.groupId
            if (!groupIdValues.any { it.trim().equals(groupId, ignoreCase = true) }) return false
        }
        return true
    }

    private fun matchesAppPackage(descriptor: WS1SDKDescriptor): Boolean {
        descriptor.packageName?.let { packageValues ->
            val context: Context by inject()
            val packageName = context.packageName
            if (!packageValues.any { it.trim().equals(packageName, ignoreCase = true) }) return false
        }
        return true
    }

    private fun matchesLocale(descriptor: WS1SDKDescriptor): Boolean {
        descriptor.country?.let { countryValues ->
            val country = Locale.getDefault().country
            if (!countryValues.any { it.trim().equals(country, ignoreCase = true) }) return false
        }
        descriptor.language?.let { languageValues ->
            val language = Locale.getDefault().language
            if (!languageValues.any { it.trim().equals(language, ignoreCase = true) }) return false
        }
        return true
    }

    private fun matchesSdkFlavor(descriptor: WS1SDKDescriptor): Boolean {
        descriptor.sdkVersion?.let { sdkVersionValues ->
            val sdkVersion = AppInfoUtils.getVersionName()
            if (!sdkVersionValues.any { it.trim().equals(sdkVersion, ignoreCase = true) }) return false
        }
        return true
    }

    /**
     * && stops at the first false. For example, a descriptor with os [33] on an API 30 device
     * never touches SDKDataModel or Context.
     */
    fun isEligible(descriptor: WS1SDKDescriptor): Boolean {
        return matchesDevice(descriptor)
                && matchesSdkIdentity(descriptor)
                && matchesAppPackage(descriptor)
                && matchesLocale(descriptor)
                && matchesSdkFlavor(descriptor)

    }


}
