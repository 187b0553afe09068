package com.lanrilor.certpinning

import java.math.BigInteger

/**
 * Formats the bytes as an unsigned hexadecimal number of width 40.
 */
internal fun ByteArray.bytesToHex(): String {
    // Shorter values are padded to the width 40 with leading zeros; for example, bytes {0x0A}
    // give 39 zeros followed by "a".
    return String.format("%040x", BigInteger(1, this))
}
