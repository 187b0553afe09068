package com.lanrilor.certpinning

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The hex form pins are written and compared in.
 */
class BytesToHexTest {

    @Test
    fun aDigestWithALeadingZeroByteKeepsItsZeros() {
        val digest = ByteArray(20) { 0x11 }
        digest[0] = 0

        assertEquals("00" + "11".repeat(19), digest.bytesToHex())
    }
}
