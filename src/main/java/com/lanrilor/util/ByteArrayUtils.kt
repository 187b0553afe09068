@file:JvmName("ByteArrayUtils")

package com.lanrilor.util

import android.util.Base64

/**
 * Checks whether this ByteArray is null, empty or contains only zero bytes
 */
fun ByteArray?.isNullOrAllZero(): Boolean {
    // An all-zero array is treated like missing data, so a zeroed buffer is never stored.
    return this == null || isEmpty() || all { it.toInt() == 0 }
}

/**
 * Converts this ByteArray to a Base64 string for storage;
 * a null, empty or all-zero ByteArray gives an empty string
 */
fun ByteArray?.toBase64(): String {
    // Callers cannot tell null, empty and all-zero input apart, since all give an empty string.
    return if (this.isNullOrAllZero()) {
        ""
    } else {
        Base64.encodeToString(this, Base64.DEFAULT)
    }
}

@Deprecated(
    "This encoding should only be used for migration from Android O to Android P",
    ReplaceWith("toBase64()")
)
fun ByteArray?.toUtf8Legacy(): String {
    // Only null or empty gives an empty string here, so unlike toBase64 all-zero bytes are still
    // encoded.
    return if (this == null || isEmpty()) "" else StringUtils.decodeUtf8Lossy(this)
}
