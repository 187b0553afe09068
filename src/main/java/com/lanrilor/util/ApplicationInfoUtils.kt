/*
 * Builds an ApplicationInformation record for a package and decides from it whether that package
 * may be used. getApplicationInfo starts from default values and runs four steps in a fixed order,
 * each writing its own field of the same shared object: installed flag, application type,
 * signature validity and installer-source validity. isPackageAllowed reads that record: a missing
 * package throws, a valid signature suffices, and otherwise only a non-VMware app with an accepted
 * installer passes.
 */
package com.lanrilor.util

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import com.lanrilor.sdk.configuration.TypedSettings
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.signaturevalidation.PackageSignatureCheckUtility
import com.lanrilor.signaturevalidation.SignatureLists

object ApplicationInfoUtils
{
    private const val TAG = "ApplicationInfoUtility"
    private const val ADB_INSTALLER_NAME = "adbInstaller"

    fun getApplicationInfo(@androidx.annotation.NonNull packageName: String): ApplicationInformation
    {
        val appInfo = ApplicationInformation(
            ApplicationType.NON_VMWARE_APP,
            SignatureValidity.NONE,
            false
        )
        val sdkContext = SDKContextHolder.getInstance()
        val context = sdkContext.context
        val manager = context.packageManager
        val sdkConfiguration = sdkContext.sdkSettings
        // No step depends on an earlier one, so a package that is not installed still goes through
        // the type, signature and installer checks.
        checkPackageInstalled(packageName, appInfo, context)
        resolveApplicationType(packageName, manager, appInfo)
        checkSignatureValidity(packageName, appInfo, context)
        applyInstallerPolicy(packageName, manager, sdkConfiguration, appInfo)
        return appInfo
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun isPackageAllowed(packageName: String): Boolean
    {
        val info = getApplicationInfo(packageName)
        // Throwing here lets callers tell a missing package apart from one that is installed but
        // not allowed.
        if (!info.appInstalled)
        {
            throw PackageManager.NameNotFoundException(packageName)
        }
        // For example, a VMWARE_APP with an INVALID signature is refused even when its installer
        // is accepted, and so is a NON_VMWARE_SDK_LISTED app.
        return info.signatureValidity == SignatureValidity.VALID || (info.applicationType == ApplicationType.NON_VMWARE_APP && info.installerSourceValid)
    }

    @androidx.annotation.VisibleForTesting
    fun checkPackageInstalled(packageName: String, appInfo: ApplicationInformation, context: Context)
    {
        try
        {
            // Flags of 0 request no extra details, because only whether the lookup succeeds
            // matters.
            context.packageManager.getPackageInfo(packageName, 0)
            appInfo.appInstalled = true
        } catch (e: PackageManager.NameNotFoundException)
        {
            appInfo.appInstalled = false
        }
    }

    @androidx.annotation.VisibleForTesting
    fun resolveApplicationType(
        packageName: String,
        packageManager: PackageManager,
        appInfo: ApplicationInformation
    )
    {
        // An empty signature map gives false; otherwise the package counts as a VMware app if any
        // entry's value contains its name. This result wins over the SDK-listed check, and if
        // neither matches, the caller's type is kept.
        val isVmwareApp = SignatureLists.loadSignatureMap().takeIf { it.isNotEmpty() }?.any { it.value.contains(packageName) }?: false
        when
        {
            isVmwareApp -> appInfo.applicationType = ApplicationType.VMWARE_APP
            PackageSignatureCheckUtility.isNonVMwareSDKImplicitTrustedApp(packageName, packageManager) -> appInfo.applicationType =
                ApplicationType.NON_VMWARE_SDK_LISTED
        }
    }

    @androidx.annotation.VisibleForTesting
    fun applyInstallerPolicy(
        packageName: String,
        packageManager: PackageManager,
        sdkConfiguration: TypedSettings,
        appInfo: ApplicationInformation
    ): ApplicationInformation
    {
        val sourceType: String? = sdkConfiguration.getOrDefault("installerSourceType", "")
        // A missing or empty source type means no installer policy, so installerSourceValid keeps
        // its incoming value.
        if (TextUtils.isEmpty(sourceType))
        {
            return appInfo
        }
        try
        {
            var installerName = packageManager.getInstallerPackageName(packageName)
            if (installerName == null)
            {
                // A null installer is mapped to a fixed name so that settings lists can allow or
                // ban it explicitly.
                installerName = ADB_INSTALLER_NAME
            }
            val installerList: List<String?> =
                sdkConfiguration.getOrDefault(
                    "installerSourceList",
                    ArrayList<String?>()
                ) ?: return appInfo
            // A list that is empty or holds null or empty entries is treated as having no policy.
            if (installerList.isEmpty() || installerList.contains(null) || installerList.contains("")) return appInfo
            // With the list ["com.android.vending"] and that installer, AllowedList gives true and
            // BannedList gives false. Any other source type leaves the field unchanged.
            when (sourceType)
            {
                "AllowedList" -> appInfo.installerSourceValid =
                    installerList.contains(installerName)

                "BannedList" -> appInfo.installerSourceValid =
                    !installerList.contains(installerName)
            }
        } catch (e: IllegalArgumentException)
        {
            LanriLorLog.info(TAG, "Package not installed $packageName")
            // getInstallerPackageName throws IllegalArgumentException for a package that is not
            // installed, so its installer cannot count as accepted.
            appInfo.installerSourceValid = false
        }
        return appInfo
    }

    fun checkSignatureValidity(packageName: String, appInfo: ApplicationInformation, context: Context)
    {
        // A new cache is made on each call, so no trust result carries over between calls.
        val trustCache = SignatureTrustCache()
        val packageManager = context.packageManager
        appInfo.signatureValidity = if (trustCache.checkPackageTrusted(packageName, packageManager, context)) SignatureValidity.VALID else SignatureValidity.INVALID
    }
}
