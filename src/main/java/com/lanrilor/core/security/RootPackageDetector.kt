/*
 * Scans the installed non-system apps through the Context that Koin provides, and reports whether
 * any of them matches a fixed fingerprint: the length of the package name, the length of the
 * label, and the application class name. getNonSystemPackages gathers these three values for each
 * qualifying app, and hasSuspiciousPackage stops at the first app that matches. Two single-package
 * lookups return the label or the application class name of one package, and throw
 * NameNotFoundException when the package can't be found.
 */
package com.lanrilor.core.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.NameNotFoundException
import org.koin.java.KoinJavaComponent

object RootPackageDetector {

    private const val TAG = "RootPackageDetect"
    /**
     * Lengths are compared exactly, so a package name of 19 or 21 characters does not match.
     */
    private var PACKAGE_NAME_LENGTH = 20
    private var APP_NAME_LENGTH = 14
    private var SUSPECT_CLASS_NAME = "a.e"
    private var SUSPECT_CLASS_NAME_ALT = "a.s"

    private data class InstalledPackage (val packageName: String,
                                         val applicationName: String,
                                         val appClassName: String)


    private fun getNonSystemPackages(): Array<InstalledPackage> {

        val installedPackages: MutableList<InstalledPackage> = mutableListOf()

        val context: Context = KoinJavaComponent.get(Context::class.java)

        /**
         * On newer Android versions, this list holds only the packages that package visibility
         * rules let this app see.
         */
        val info: List<PackageInfo> = context.packageManager.getInstalledPackages(0)
        for (pi in info) {
            // Only non-system apps that report a version name are considered
            if (pi.versionName != null && pi.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                val packageName = pi.packageName
                val appName: String = pi.applicationInfo.loadLabel(context.packageManager).toString()
                // An app with no custom Application class has a null name, which becomes an empty
                // string here, so that app can never match a suspect class name.
                val className = pi.applicationInfo.name.orEmpty()

                installedPackages.add(InstalledPackage(packageName, appName, className))

            }
        }

        return installedPackages.toTypedArray()
    }

    fun hasSuspiciousPackage(): Boolean {
        // An installed app is suspicious when its package name and label have the expected lengths
        // and its application class is one of the suspect class names.
        for (detect in getNonSystemPackages()){
            if (detect.packageName.length == PACKAGE_NAME_LENGTH
                    && detect.applicationName.length == APP_NAME_LENGTH
                    && ((detect.appClassName == SUSPECT_CLASS_NAME) || (detect.appClassName == SUSPECT_CLASS_NAME_ALT))
            ) {
                // Returns at the first match. If no non-system app qualifies, the loop never runs
                // and the result is false.
                return true
            }
        }

        return false
    }

    @Throws(NameNotFoundException::class)
    fun getApplicationLabel(packageName: String): String {
        val context: Context = KoinJavaComponent.get(Context::class.java)

        // Throws NameNotFoundException when the package is not installed or not visible.
        val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
        val applicationInfo = packageInfo.applicationInfo

        return applicationInfo.loadLabel(context.packageManager).toString()
    }

    @Throws(NameNotFoundException::class)
    fun getApplicationClassName(packageName: String): String {
        val context: Context = KoinJavaComponent.get(Context::class.java)

        val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
        val applicationInfo = packageInfo.applicationInfo

        // Returns an empty string when the app declares no Application class.
        return applicationInfo.name.orEmpty()

    }
}
