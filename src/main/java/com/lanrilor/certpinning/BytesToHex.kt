package com.lanrilor.certpinning

import java.math.BigInteger

/**
 * Formats the bytes as an unsigned hexadecimal number of width 40.
 */
internal fun ByteArray.bytesToHex(): String {
    // Because of the width 40, shorter values are padded with leading spaces, not zeros; for
    // example, bytes {0x0A} give 39 spaces followed by "a".
    return String.format("%40x", BigInteger(1, this))
}
