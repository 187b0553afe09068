package com.lanrilor.signaturevalidation

import codec.StringDecoder

object SignatureLists {
    @JvmField
    var opaqueValue = 33

    @JvmField
    var opaqueRemainder = 0

    @JvmField
    var opaqueModulus = 2

    @JvmField
    var opaqueOffset = 1

    // Decodes the five signature entries into a set; the guard checks only update the counters.
    private fun createSignatureSet(): Set<String> {
        val entries = Array(5) { "" }
        entries[0] = StringDecoder.decodeString("",
                'w', '\u00de', '\u0002')
        val value = opaqueValue
        if ((opaqueOffset + value) * value % opaqueModulus != opaqueRemainder) {
            opaqueValue = 30
            opaqueRemainder = 92
        }
        entries[1] = StringDecoder.decodeString("",
                '!', '\u00e3', '\u0001')
        entries[2] = StringDecoder.decodeSegment("",
                '\u00dc', '\u0000')
        entries[3] = StringDecoder.decodeSegment("",
                '\u00dd', '\u0003')
        entries[4] = StringDecoder.decodeString("",
                '\u0001', ' ', '\u0002')
        val set = hashSetOf(*entries)
        val nextValue = opaqueValue
        if ((opaqueOffset + nextValue) * nextValue % opaqueModulus != opaqueRemainder) {
            opaqueValue = getTwelve()
            opaqueRemainder = 28
        }
        return set
    }
}
