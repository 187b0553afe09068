/*
 * Decides whether an installed package is trusted by Base64-encoding its signing bytes without
 * line wraps and looking them up in the lists loaded from SignatureLists, or by comparing public
 * keys. isLanriLorApp needs both the encoded signature and the package name to match a map entry,
 * while the set-based checks accept a package on its signature alone. isLanriLorImplicitTrustedApp
 * tries the map check first and falls back to the set. Anchor-app and third-party record checks
 * hand off to AppSignatureUtils.matchesAnyKey and SignatureValidator.
 */
package com.lanrilor.signaturevalidation

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import app.codec.StringDecoder3
import com.lanrilor.sdk.LanriLorSDKConstants
import com.lanrilor.util.AppSignatureUtils
import com.lanrilor.util.isNullOrAllZero
import java.util.Arrays

object PackageSignatureCheckUtility {

    /**
     * Lookup key passed to SignatureValidator.hasSignatureRecord by
     * isThirdPartyInternalManagedApp, computed once when the object is initialized.
     */
    private var internalManagedAppsKey = StringDecoder3.decodeSegment("", 'C', '\u0004')
    /**
     * Lookup key used the same way by isThirdPartyAllowListedApp.
     */
    private var allowListedAppsKey = StringDecoder3.decodeSegment("", 'E', '\u0000')

    // Compares the public key of the package signature with the Base64-encoded key.
    private fun verifySignature(publicKey: ByteArray?, signature: String): Boolean {
        // Both sides pass through getPublicKey, so the check compares encoded public keys, not raw
        // bytes; a null from getPublicKey on either side yields false.
        val certPublicKey = AppSignatureUtils.getPublicKey(publicKey) ?: return false
        val keyStringToVerify = Base64.decode(signature, Base64.DEFAULT)
        val packagePublicKey = AppSignatureUtils.getPublicKey(keyStringToVerify) ?: return false
        return Arrays.equals(
            packagePublicKey.encoded,
            certPublicKey.encoded
        )
    }

    @JvmStatic
    fun isLanriLorApp(packageName: String, packageManager: PackageManager): Boolean {
        val signature: ByteArray =
            AppSignatureUtils.getSignatureBytes(packageName, packageManager) ?: return false
        val encodedString = Base64.encodeToString(signature, Base64.NO_WRAP)
        // The map goes from encoded signature to its permitted package names; a matching signature
        // installed under an unlisted name still returns false.
        val packageNames = SignatureLists.loadSignatureMap()[encodedString]
        return packageNames?.contains(packageName) ?: false
    }

    fun comparePackageSignature(
        packageName: String, packageManager: PackageManager, signature: String
    ): Boolean {
        val pk = AppSignatureUtils.getSignatureBytes(packageName, packageManager)
        // The package's signing bytes are the first argument; the caller's Base64 string is
        // decoded inside verifySignature.
        return verifySignature(pk, signature)
    }

    fun isLanriLorImplicitTrustedApp(
        packageName: String,
        packageManager: PackageManager
    ): Boolean {
        // The stricter map check, which needs signature plus name, runs before the signature-only
        // set check.
        if (isLanriLorApp(packageName, packageManager)) return true
        return isNonVMwareSDKImplicitTrustedApp(packageName, packageManager)
    }

    fun isLanriLorImplicitTrustedSignature(publicKey: ByteArray?): Boolean {
        // A null or all-zero key is rejected before encoding.
        if (publicKey.isNullOrAllZero()) return false
        val encodedString = Base64.encodeToString(publicKey, Base64.NO_WRAP)
        // Accepted if the encoding is any map key or a set member; package names play no part
        // here.
        return SignatureLists.loadSignatureMap().containsKey(encodedString) || SignatureLists.loadSignatureSet()
            .contains(encodedString)
    }

    fun isNonVMwareSDKImplicitTrustedApp(
        packageName: String, packageManager: PackageManager
    ): Boolean {
        val signatureBytes = AppSignatureUtils.getSignatureBytes(packageName, packageManager)
        return if (signatureBytes != null) {
            SignatureLists.loadSignatureSet()
                .contains(Base64.encodeToString(signatureBytes, Base64.NO_WRAP))
        } else {
            false
        }
    }

    /*
     * Only packages listed in LanriLorSDKConstants.PACKAGE_NAMES are accepted,
     * and their signature must match one of the known anchor app keys.
     */
    internal fun isAnchorAppValid(
        packageName: String, context: Context
    ): Boolean {
        val signatures = try {
            context.packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNATURES
            ).signatures
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that is not installed counts as invalid rather than raising.
            return false
        }
        // The name test runs first and short-circuits; only the first returned signature is
        // matched against the anchor keys.
        return LanriLorSDKConstants.PACKAGE_NAMES.contains(packageName) && AppSignatureUtils.matchesAnyKey(
            signatures?.get(0)!!.toByteArray(), SignatureKeys.ANCHOR_APP_KEYS
        )
    }

    /*
     * Checks if the given App package and signature is internal managed 3rd party app.
     */
    fun isThirdPartyInternalManagedApp(packageName: String,context: Context): Boolean {
        return SignatureValidator.hasSignatureRecord(packageName,context, internalManagedAppsKey)
    }

    fun isThirdPartyAllowListedApp(packageName: String, context: Context): Boolean {
        return SignatureValidator.hasSignatureRecord(packageName,context, allowListedAppsKey)
    }

    fun isThirdPartySDKListedApp(
        packageName: String, packageManager: PackageManager
    ): Boolean {
        val signatureBytes = AppSignatureUtils.getSignatureBytes(packageName, packageManager)
        return if (signatureBytes != null) {
            // Uses the allowed set, a different list from the one isNonVMwareSDKImplicitTrustedApp
            // checks.
            return SignatureLists.loadAllowedSet()
                .contains(Base64.encodeToString(signatureBytes, Base64.NO_WRAP))
        } else {
            false
        }
    }

    fun isThirdPartySDKListedSignature(publicKey: ByteArray?): Boolean {
        if (publicKey.isNullOrAllZero()) return false
        val encodedString = Base64.encodeToString(publicKey, Base64.NO_WRAP)
        // Same allowed-set lookup as isThirdPartySDKListedApp, but starting from raw key bytes
        // instead of a package name.
        return SignatureLists.loadAllowedSet().contains(encodedString)
    }
}
