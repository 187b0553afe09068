package com.lanrilor.util

import android.util.Base64

/**
 * Converts the base64 string into byte array
 *
 * @return ByteArray as represented by the base 64 string
 */
internal fun String?.decodeBase64ToBytes(): ByteArray {
    // Null or empty input gives an empty array rather than throwing, and malformed Base64 still
    // throws from decode.
    return if (this == null || this.isEmpty()) ByteArray(0) else Base64.decode(
        this,
        Base64.DEFAULT
    )
}
