package com.lanrilor.util

import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Binder
import android.util.Base64
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextHolder
import com.lanrilor.signaturevalidation.PackageSignatureCheckUtility
import com.lanrilor.storage.PreferenceErrorListener
import app.admin.DeviceAdminChecker
import org.json.JSONArray
import org.json.JSONException
import java.io.BufferedInputStream
import java.io.IOException
import java.security.cert.CertificateFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.zip.ZipEntry

class SignatureTrustCache
{
    // Keyed by package name together with the Base64 digest of the signing bytes, so each package
    // has its own entry. Values are the trust codes below.
    private val signatureCache = ConcurrentHashMap<String, Int>()

    /**
     * Finds the first file in a JAR file that corresponds to a certificate.
     * The search is case-insensitive and looks for any file containing ".rsa"
     *
     * @param jarFile The JAR file to search
     * @return The ZipEntry for the certificate file, or null if not found
     */
    private fun findCertificateEntry(jarFile: JarFile): ZipEntry? {
        try {
            val entries = jarFile.entries()
            // Safe-call on the enumeration; a null result ends the loop and the method returns
            // null.
            while (entries?.hasMoreElements() == true) {
                val jarEntry: JarEntry = entries.nextElement()
                // Matches any name containing ".rsa" anywhere, not only as a suffix; the first
                // such entry in enumeration order is returned.
                if (jarEntry.name.lowercase().contains(".rsa")) {
                    return jarEntry
                }
            }
        } catch (e: Exception) {
            LanriLorLog.error(
                String.format(
                    "Exception (%s) occurred getting certificate entry from jar. %s",
                    e.javaClass.name,
                    e.message
                ), e
            )
        }
        return null
    }

    companion object {
        private const val ERROR_PREFIX = "LanriLorSDKException Unexpected exception"
        private const val PACKAGE_NAME_COLUMN = "apppkgname"
        private const val PUBLIC_KEY_COLUMN = "apppublickey"
        private const val IMPLICIT_TRUSTED = 0
        private const val ALLOW_LISTED = 1
        private const val INTERNAL_MANAGED = 2
        private const val UNTRUSTED = 3
        private const val UNKNOWN = 4

        private const val PREFS_NAME = "signature_prefs"
        private const val TRUSTED_KEYS_PREF = "trustedKeys"

        private const val LOG_TAG = "AppPermissionUtility"

        val allowListedCode: Int
            get() = ALLOW_LISTED

        val implicitTrustedCode: Int
            get() = IMPLICIT_TRUSTED

        val internalManagedCode: Int
            get() = INTERNAL_MANAGED

        val untrustedCode: Int
            get() = UNTRUSTED

        val unknownCode: Int
            get() = UNKNOWN
    }

    /**
     * Retrieves the Base64-encoded signature of the specified package.
     *
     * @param packageName    The package name of the target app.
     * @param packageManager The PackageManager used to access the app's signature.
     * @return The Base64-encoded signature, or null if not found.
     */
    private fun getPackageSignature(packageName: String, packageManager: PackageManager): String? {
        val signature = AppSignatureUtils.getSignatureBytes(packageName, packageManager)
        return if (!ArrayUtils.isEmptyBytes(signature)) {
            // The cache key holds the digest, encoded with DEFAULT flags, so it may carry a trailing
            // line break; this differs from the NO_WRAP raw signature compared in
            // queryPackageTrust.
            Base64.encodeToString(OpenSslCipher.digest(signature), Base64.DEFAULT)
        } else null
    }

    /**
     * Evaluates and caches the trust level for a package, then returns whether the app is trusted.
     *
     * @param packageName    The package name of the app being evaluated.
     * @param mPackageManager The PackageManager used for retrieving signature and app info.
     * @param context        The application context.
     * @param signature      The cache key: the package name and the Base64-encoded signature digest.
     * @return True if the package is trusted and cached successfully; false otherwise.
     */
    private fun cacheTrustResult(packageName: String,
                                 mPackageManager: PackageManager,
                                 context: Context,
                                 signature: String): Boolean {
        // Order matters: implicit trust is checked first, then profile owner, then the allow list,
        // then internal management; the first match decides the stored code.
        val trustCode = when {
            isImplicitlyTrusted(packageName, mPackageManager) -> IMPLICIT_TRUSTED
            DeviceAdminChecker.hasProfileOwner(context) -> ALLOW_LISTED
            PackageSignatureCheckUtility.isThirdPartyAllowListedApp(packageName, context) -> ALLOW_LISTED
            PackageSignatureCheckUtility.isThirdPartyInternalManagedApp(packageName, context) -> INTERNAL_MANAGED
            else -> {
                // An untrusted result is stored too, so later calls to checkPackageTrusted skip
                // re-evaluation until clearCache runs.
                signatureCache[signature] = UNTRUSTED
                return false
            }
        }
        signatureCache[signature] = trustCode
        return true
    }
    /**
     * Clears the cached trust state for all packages.
     *
     * This method removes all entries from the internal signature cache,
     * forcing re-evaluation of package trust on subsequent checks.
     */
    fun clearCache()
    {
        signatureCache.clear()
    }

    /**
     * Determines the trust code for the specified package based on its signature and trust status.
     *
     * @param packageName    The package name of the app being evaluated.
     * @param mPackageManager The PackageManager used for signature and app information retrieval.
     * @param context        The application context.
     * @return An integer trust code representing whether the package is trusted, allow-listed, untrusted, or unknown.
     */
    fun getTrustCode(packageName: String, mPackageManager: PackageManager, context: Context): Int {
        val pkgSignature = getPackageSignature(packageName, mPackageManager)

        // A package without readable signature bytes is reported as UNKNOWN and never evaluated
        // further.
        if (StringUtils.isEmpty(pkgSignature)) {
            return UNKNOWN
        }
        // Computes the same ordering as cacheTrustResult but neither reads nor writes the cache.
        return when {
            isImplicitlyTrusted(packageName, mPackageManager) -> IMPLICIT_TRUSTED
            DeviceAdminChecker.hasProfileOwner(context) ||
                    PackageSignatureCheckUtility.isThirdPartyAllowListedApp(packageName, context) -> ALLOW_LISTED
            PackageSignatureCheckUtility.isThirdPartyInternalManagedApp(packageName, context) -> INTERNAL_MANAGED
            else -> UNTRUSTED
        }
    }

    /**
     * Retrieves the package name of the calling application based on its UID.
     *
     * @param appContext The application context.
     * @return The calling package name, or an empty string if unavailable.
     */
    fun getCallingPackageName(appContext: Context): String {
        val emptyPackage = ""
        var packageId: String? = emptyPackage
        try {
            val packageUID = Binder.getCallingUid()
            // Identity is cleared only for the lookup and restored afterwards, even if it throws.
            val token = Binder.clearCallingIdentity()
            try {
                packageId = appContext.packageManager.getNameForUid(packageUID)
            } finally {
                Binder.restoreCallingIdentity(token)
            }
        } catch (e: Exception) {
            val message = "$ERROR_PREFIX getPackageId()."
        }
        // getNameForUid may return null for an unknown UID; the empty string is returned in that
        // case and on any exception.
        return packageId ?: emptyPackage
    }

    /**
     * Extracts the X.509 certificate bytes from a given JAR file.
     *
     * @param jarFile The JAR file containing the certificate.
     * @return The DER-encoded certificate bytes, or null if not found or an error occurs.
     */
    fun getCertificateBytes(jarFile: JarFile?): ByteArray? {
        // A null jar returns null without touching the finally block; a non-null jar is always
        // closed before returning, including on success.
        jarFile?: return null
        try {
            findCertificateEntry(jarFile)?.let { entry ->
                jarFile.getInputStream(entry)?.let { stream ->
                    val bis = BufferedInputStream(stream)
                    val cf = CertificateFactory.getInstance("X.509")
                    cf.generateCertificate(bis)?.let { cert ->
                        return cert.encoded
                    }
                }
            }
        } catch (e: Exception) {
            LanriLorLog.error(
                "AppPermissionUtility Certificate converting public key from file issue $e",
                e
            )
        } finally {
            try {
                jarFile.close()
            } catch (ignored: IOException) {
            }
        }
        return null
    }

    /**
     * Queries the trust status of a package based on its signature and a list of trusted keys.
     *
     * @param packageName The name of the package to check.
     * @param context     The application context.
     * @return A MatrixCursor containing the package name and its public key if trusted; null otherwise.
     */
    fun queryPackageTrust(packageName: String, context: Context): Cursor? {
        val columns = arrayOf(PACKAGE_NAME_COLUMN, PUBLIC_KEY_COLUMN)
        val cursor = MatrixCursor(columns)

        // With a profile owner present every package is accepted with an empty key, before any
        // signature is read.
        if (DeviceAdminChecker.hasProfileOwner(context)) {
            cursor.addRow(arrayOf<Any?>(packageName, ""))
            LanriLorLog.debug(LOG_TAG, "Work Profile detected allowing  $packageName")
            return cursor
        }

        val manager = context.packageManager
        val signatureBytes = AppSignatureUtils.getSignatureBytes(packageName, manager)
        if (ArrayUtils.isEmptyBytes(signatureBytes)) {
            return null
        }

        // NO_WRAP keeps the encoding on one line so it can match stored keys exactly; both sides
        // are still trimmed of whitespace and control characters.
        val encodedSignature = Base64.encodeToString(signatureBytes, Base64.NO_WRAP)

        val sdkContext = SDKContextHolder.getInstance()
        val trustedKeys = getTrustedKeys(sdkContext)

        // trustedKeys is expected to be a JSON array of Base64 strings; an empty string skips
        // parsing and the method returns null.
        if (trustedKeys.isNotEmpty()) {
            try {
                val keyArray = JSONArray(trustedKeys)
                for (i in 0 until keyArray.length()) {
                    val trustedKey = keyArray.getString(i).trim { it <= ' ' }
                    if (trustedKey == encodedSignature.trim { it <= ' ' }) {
                        cursor.addRow(arrayOf<Any?>(packageName, encodedSignature))
                        return cursor
                    }
                }
            } catch (e: JSONException) {
                // A malformed array is reported and treated as no match, so the method falls
                // through to return null.
                ReportAdapterUtil.reportPreferenceError(context, PreferenceErrorListener.PreferenceErrorCode.CUSTOM_SETTINGS_PARSE_FAILURE)
            }
        }

        LanriLorLog.debug(LOG_TAG, "No trust keys entry for $packageName")
        return null
    }

    /**
     * Retrieves the trusted keys from the SDK preferences when the SDK context is not idle,
     * otherwise from the local signature preferences.
     *
     * @param sdkContext The SDK context.
     * @return The trusted keys as a string.
     */
    @androidx.annotation.VisibleForTesting
    fun getTrustedKeys(sdkContext: SDKContext): String {
        val prefs = sdkContext.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Any state other than IDLE reads the console preferences; IDLE reads the local
        // signature_prefs file. Both default to an empty string.
        return if (sdkContext.state != SDKContext.State.IDLE) {
            sdkContext.consolePreferences.getString(TRUSTED_KEYS_PREF, "")!!
        } else {
            prefs.getString(TRUSTED_KEYS_PREF, "")!!
        }
    }

    /**
     * Checks whether a package is considered implicitly trusted.
     *
     * @param packageName    The name of the package to check.
     * @param packageManager The PackageManager used to retrieve package signature.
     * @return True if the package is implicitly trusted; false otherwise.
     */
    fun isImplicitlyTrusted(packageName: String, packageManager: PackageManager): Boolean {
        return PackageSignatureCheckUtility.isLanriLorImplicitTrustedApp(packageName, packageManager)
    }

    /**
     * Determines whether a given package is trusted either implicitly or through admin or allowed status.
     *
     * @param packageName    The package name of the app being evaluated.
     * @param packageManager The PackageManager used for signature and app information retrieval.
     * @return True if the package is trusted; otherwise false.
     */
    fun isTrustedPackage(packageName: String, packageManager: PackageManager): Boolean {
        val context = SDKContextHolder.getInstance().context
        // Unlike getTrustCode, internal managed apps are not treated as trusted here.
        return isImplicitlyTrusted(packageName, packageManager) || (DeviceAdminChecker.hasProfileOwner(context) || PackageSignatureCheckUtility.isThirdPartyAllowListedApp(
                packageName,
                context
            ))
    }

    /**
     * Checks if a package is considered trusted based on its signature and cached trust codes.
     *
     * @param packageName     The name of the package to verify.
     * @param mPackageManager The PackageManager instance for accessing package details.
     * @param context         The application context used to resolve the package.
     * @return True if the package is trusted or implicitly trusted, false otherwise.
     */
    fun checkPackageTrusted(packageName: String, mPackageManager: PackageManager, context: Context): Boolean {
        val signature = getPackageSignature(packageName, mPackageManager)

        if (StringUtils.isEmpty(signature)) {
            return false
        }
        // A missing entry is treated as UNKNOWN, which triggers a fresh evaluation.
        val cacheKey = "$packageName:$signature"
        var trustCode = signatureCache[cacheKey] ?: UNKNOWN
        if (trustCode == IMPLICIT_TRUSTED || trustCode == ALLOW_LISTED || trustCode == INTERNAL_MANAGED) {
            return true
        }
        if (trustCode == UNKNOWN) {
            // Any successful evaluation is collapsed to ALLOW_LISTED, so implicit and internal
            // results both yield true here; the cache keeps the exact code.
            trustCode = if (cacheTrustResult(packageName, mPackageManager, context, cacheKey)) {
                ALLOW_LISTED
            } else {
                UNTRUSTED
            }
        }

        // Only reached for a cached UNTRUSTED or a fresh evaluation; a cached UNTRUSTED returns
        // false.
        return trustCode == ALLOW_LISTED || trustCode == INTERNAL_MANAGED
    }

    /**
     * Verifies the signature of the given package.
     *
     * If the certificate is empty or null, the app's trust is determined
     * through [isTrustedPackage] instead.
     *
     * @param packageName The name of the package to verify.
     * @param certificate The expected signature.
     * @param packageManager The PackageManager used to retrieve package info.
     * @return True if the signature matches or the app is trusted; false otherwise.
     */
    fun verifySignature(packageName: String, certificate: String?, packageManager: PackageManager): Boolean {
        // A null or empty certificate switches to the trust-list check instead of comparing
        // signatures.
        return if (StringUtils.isEmpty(certificate)) {
            isTrustedPackage(packageName, packageManager)
        } else {
            PackageSignatureCheckUtility.comparePackageSignature(packageName, packageManager, certificate!!)
        }
    }
}
