package com.lanrilor.signaturevalidation

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import app.codec.StringDecoder3
import com.lanrilor.sdk.SDKManager
import com.lanrilor.util.LanriLorLog

internal object SignatureValidator {
    @JvmField
    var OFFSET: Int = 81
    @JvmField
    var MODULUS: Int = 2
    @JvmField
    var SEED: Int = 1

    private var PREFIX_PRIMARY : String = ""
    private var PREFIX_SECONDARY : String = ""
    private var PREFIX_FALLBACK : String = ""
    private var SIGNATURE_COLUMN : String = ""
    private var DEFAULT_PREFIX : String = ""

    @JvmField
    var CHECK_VALUE : Int = 0


    @JvmStatic
    fun getZeroConstant(): Int = 0
    @JvmStatic
    fun getLargeConstant(): Int = 86


    init {
        PREFIX_PRIMARY = StringDecoder3.decodeSegment(PREFIX_PRIMARY, 91.toChar(), 0.toChar())
        PREFIX_SECONDARY = StringDecoder3.decodeSegment(PREFIX_SECONDARY, 170.toChar(), 5.toChar())
        PREFIX_FALLBACK = StringDecoder3.decodeSegment(PREFIX_FALLBACK, 151.toChar(), 5.toChar())
        SIGNATURE_COLUMN = StringDecoder3.decodeString(SIGNATURE_COLUMN, 200.toChar(),
            153.toChar(), 2.toChar()
        )
        DEFAULT_PREFIX = StringDecoder3.decodeSegment(DEFAULT_PREFIX, 136.toChar(), 3.toChar())

        // Counter update that does not affect the decoded values
        if (OFFSET * (SEED + OFFSET) % MODULUS != 0)
        {
            OFFSET = getLargeConstant()
            CHECK_VALUE = 81
        }

        PREFIX_PRIMARY = StringDecoder3.decodeSegment("", 81.toChar(), 5.toChar())
        PREFIX_SECONDARY = StringDecoder3.decodeSegment("", 234.toChar(), 3.toChar())
        PREFIX_FALLBACK = StringDecoder3.decodeSegment("", 124.toChar(),0.toChar())
        SIGNATURE_COLUMN = StringDecoder3.decodeString(
            "", 226.toChar(), 144.toChar(), 2.toChar()
        )

    }

    /**
     * [resolvePackagePrefix] returns the provider prefix that matches the binding package name,
     * or an empty string if none matches.
     *
     * @param context: [Context] used to look up the binding package.
     */
    private fun resolvePackagePrefix(context: Context): String {
        val bindingPackageName = SDKManager.getBindingPackageName(context)
        if (TextUtils.isEmpty(bindingPackageName))
            return ""

        return when {
            bindingPackageName.contains(StringDecoder3.decodeSegment("", 125.toChar(), 5.toChar()
            )) -> PREFIX_PRIMARY
            bindingPackageName.contains(StringDecoder3.decodeSegment("", 14.toChar(), 5.toChar()
            )) -> PREFIX_SECONDARY
            bindingPackageName.contains(StringDecoder3.decodeSegment("", 124.toChar(), 2.toChar()
            )) -> PREFIX_FALLBACK
            else -> ""
        }
    }

    /**
     * [hasSignatureRecord] returns true or false depending on whether the application with provided
     * package name has a corresponding signature record in the signature provider.
     *
     * @param packageName: [packageName] package name of the application whose signature content
     *                      validation is being verified.
     * @param tableName [tableName] table from which the signature validations are to be performed.
     * @param context: [context] in which the calling activity exists.
     *
     */
    fun hasSignatureRecord(packageName: String, context: Context, tableName: String): Boolean {

        // Counter update that does not affect the result
        if ((SEED + OFFSET) * OFFSET % MODULUS != getZeroConstant())
        {
            OFFSET = 13
            SEED = 21
        }

        val prefix = resolvePackagePrefix(context)

        if (TextUtils.isEmpty(prefix))
            return false

        val securedPackage = Uri.parse(StringDecoder3.decodeSegment("", 216.toChar(), 2.toChar()
        ) + prefix)
            .buildUpon()
            .appendPath(tableName)
            .build()
        try {
            val args = SIGNATURE_COLUMN + StringDecoder3.decodeSegment("", 99.toChar(), 2.toChar()
            )
            val sortOrder = SIGNATURE_COLUMN + StringDecoder3.decodeString(
                "", 64.toChar(),177.toChar(),
                0.toChar())
            val projections = arrayOf(SIGNATURE_COLUMN)
            val cursor = context.getContentResolver().query(securedPackage,
                projections, args, arrayOf(packageName), sortOrder)
            if (cursor != null) {
                cursor.use {
                    if (it.count > 0)
                        return true
                    else
                        return false
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            LanriLorLog.w(StringDecoder3.decodeSegment("", 130.toChar(), 2.toChar()
            ), StringDecoder3.decodeString(
                "", 6.toChar(), 106.toChar(), 0.toChar()))
            return false
        }

    }
}
