/*
 * Reads the host app's version and naming details from the Context and its PackageManager, always
 * using the app's own package name. When a lookup fails with NameNotFoundException, it prints a
 * message and returns the string "unknown" instead of throwing.
 */
package com.vmware.xsw.settings.providers.systeminfo

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Application information that is gathered from the Android device
 *
 * ```
 * val appInfo = AppInfo(context)
 * val appName = appInfo.getAppName()
 * ... etc
 * ```
 * 
 */
internal class AppInfo(private val context: Context) {


    /**
     * On P and above it reports longVersionCode; older releases only have the int versionCode.
     */
    fun getVersionCode(): String {
        var versionCode: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.applicationInfo.packageName, 0)
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                packageInfo.versionCode.toString()
            }

        } catch (e: PackageManager.NameNotFoundException) {
            println("Unable to find application version")
        }
        return versionCode ?: "unknown"
    }

    fun getAppName(): String {
        val packageManager = context.packageManager
        // The lookup is keyed by the app's own package name; a failed lookup leaves null, which
        // falls through to "unknown".
        val applicationInfo = try {
// get the id of the app from the application context
            val applicationInfo = context.applicationInfo
// return the applicationInfo for that id from the packageManager
            packageManager.getApplicationInfo(applicationInfo.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            println("Unable to find application Name")
            null
        }

        return applicationInfo?.let { applicationInfo ->
            packageManager.getApplicationLabel(applicationInfo) as String
        } ?: "unknown"
    }



    fun getVersionName(): String {
        val packageInfo = try {
            context.packageManager.getPackageInfo(context.applicationInfo.packageName, 0)

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            println("Unable to find application version")
            null
        }
        // A null versionName also yields "unknown".
        return packageInfo?.versionName?.toString() ?: "unknown"
    }

    fun getPackageName(): String {
        return context.packageName
    }

    companion object {

        fun noOp() {
        }

    }
}
