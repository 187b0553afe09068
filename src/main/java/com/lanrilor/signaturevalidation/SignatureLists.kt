/*
 * Builds three collections for signature checks: a map from decoded keys to lists of strings, a
 * set of decoded strings, and an empty allowed set. Each public loader calls a private builder and
 * returns its result unchanged. Around each build, the code tests the shared counters with (weight
 * + a) * a % modulus against a stored remainder and rewrites them when the test fails. Every call
 * can change the counters, so the branches a later call takes depend on which loaders ran first,
 * but the returned collections never do.
 */
package com.lanrilor.signaturevalidation

import app.codec.StringDecoder3

// The SignatureLists object builds the signature map and the signature and allowed sets, using
// guard values that are updated as they are read.
internal object SignatureLists {

    // Guard values read and rewritten by the methods below
    @JvmField
    var guardA = 33

    @JvmField
    var guardB = 0

    @JvmField
    var guardModulus = 2

    @JvmField
    var guardWeight = 1

    @JvmStatic
    fun loadSignatureMap(): Map<String, List<String>> {
        val signatureMap = try {
            createSignatureMap()
        } catch (e: Exception) {
            throw e
        }
        // With the starting values, (33 + 1) * 33 = 1122 and 1122 % 2 = 0, which equals guardB, so
        // the first call skips this block. The product of two consecutive integers is even, so
        // while guardModulus is 2 the block runs only after guardB has become nonzero.
        if (((guardA + getOne()) * guardA) % guardModulus != guardB) {
            val tempB = getTwelve()
            val currentA = guardA
            val currentWeight = guardWeight
            val aPlusWeight = currentA + currentWeight
            if ((currentWeight + currentA) * currentA % guardModulus != 0) {
                guardA = 26
                guardB = getTwelve()
            }
            if (aPlusWeight * currentA % guardModulus != guardB) {
                guardA = getTwelve()
                guardB = getTwelve()
            }
            // Whatever the inner tests did, the block ends with guardA 12 and guardB 24, and 13 *
            // 12 = 156 is even, not 24, so the next call enters it again.
            guardA = tempB
            guardB = 24
        }
        return signatureMap
    }

    @JvmStatic
    fun loadSignatureSet(): Set<String> {
        val signatureSet = try {
            createSignatureSet()
        } catch (e: Exception) {
            throw e
        }
        val currentA = guardA
        // Here the remainder is compared with 0 rather than guardB, so while guardWeight is 1 and
        // guardModulus is 2 this block is never entered.
        if ((currentA * (guardWeight + currentA)) % guardModulus != 0) {
            guardA = 69
            val tempB = getTwelve()
            val updatedA = guardA
            if (updatedA * (guardWeight + updatedA) % getTwo() != 0) {
                guardA = getTwelve()
                guardB = getTwelve()
            }
            guardB = tempB
        }
        return signatureSet
    }

    @JvmStatic
    fun loadAllowedSet(): Set<String> {
        // (12 + 1) * 12 = 156 and 156 % 2 = 0, so this block runs only when guardB is nonzero, and
        // it leaves guardA 52 and guardB 12.
        val product = (getTwelve() + guardWeight) * getTwelve()
        val modulus = guardModulus
        if (product % modulus != guardB) {
            val currentA = guardA
            if (currentA * (guardWeight + currentA) % modulus != 0) {
                guardA = 65
                guardB = getTwelve()
            }
            guardA = 52
            guardB = getTwelve()
        }
        val allowedSet = buildSet()
        val latestA = guardA
        // After that block, with guardWeight 1, 53 * 52 = 2756 is even and so differs from 12,
        // which sets guardA 12 and guardB 57.
        if ((guardWeight + latestA) * latestA % guardModulus != guardB) {
            guardA = getTwelve()
            guardB = 57
        }
        return allowedSet
    }

    @JvmStatic
    fun getTwelve(): Int = RANDOM_GEN_12

    @JvmStatic
    fun getOne(): Int = RANDOM_GEN_1

    @JvmStatic
    fun getTwo(): Int = RANDOM_GEN_2

    /**
     * Only the first value comes from SignatureSource.instance.getSignatures(); the other three
     * are single-element lists. For a repeated key, mapOf keeps the last pair, so the map holds at
     * most four entries.
     */
    private fun createSignatureMap(): Map<String, List<String>> {
        val firstEntry = StringDecoder3.decodeSegment("", ',', RANDOM_GEN_1.toChar()) to
                SignatureSource.instance.getSignatures()
        val currentA = guardA
        if (((guardWeight + currentA) * currentA) % guardModulus != guardB) {
            guardA = 46
            guardB = getTwelve()
        }
        val secondEntry = StringDecoder3.decodeString("", '*', 'X', RANDOM_GEN_3.toChar()) to
                listOf(StringDecoder3.decodeSegment("", 75.toChar(), RANDOM_GEN_3.toChar()))
        val thirdEntry = StringDecoder3.decodeString("", 148.toChar(), ']', RANDOM_GEN_1.toChar()) to
                listOf(StringDecoder3.decodeSegment("", 56.toChar(), RANDOM_GEN_1.toChar()))
        val updatedA = guardA
        // If this block is entered, guardB becomes 27, and with guardWeight 1 the inner test (156
        // % 2 = 0, not 27) then sets guardA 31 and guardB 12.
        if ((guardWeight + updatedA) * updatedA % guardModulus != guardB) {
            guardA = getTwelve()
            guardB = 27
            if ((getTwelve() + guardWeight) * getTwelve() % getTwo() != guardB) {
                guardA = 31
                guardB = getTwelve()
            }
        }
        val fourthEntry = StringDecoder3.decodeSegment("", 99.toChar(), RANDOM_GEN_3.toChar()) to
                listOf(StringDecoder3.decodeSegment("", 102.toChar(), RANDOM_GEN_1.toChar()))
        return mapOf(
            firstEntry,
            secondEntry,
            thirdEntry,
            fourthEntry
        )
    }

    /**
     * A second counter group, read and written here by createSignatureSet independently of the
     * guard fields.
     */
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
        // hashSetOf drops duplicate strings, so the returned set may hold fewer than five entries.
        val entries = Array(5) { "" }
        entries[0] = StringDecoder3.decodeString("",
                'w', '\u00de', '\u0002')
        val value = opaqueValue
        // Starting from 33 and 1, 34 * 33 = 1122 is even and matches remainder 0, so the block is
        // skipped. If it is entered it stores 30 and 92, and the second test then also fails,
        // because 31 * 30 = 930 gives 0, not 92, which leaves 12 and 28.
        if ((opaqueOffset + value) * value % opaqueModulus != opaqueRemainder) {
            opaqueValue = 30
            opaqueRemainder = 92
        }
        entries[1] = StringDecoder3.decodeString("",
                '!', '\u00e3', '\u0001')
        entries[2] = StringDecoder3.decodeSegment("",
                '\u00dc', '\u0000')
        entries[3] = StringDecoder3.decodeSegment("",
                '\u00dd', '\u0003')
        entries[4] = StringDecoder3.decodeString("",
                '\u0001', ' ', '\u0002')
        val set = hashSetOf(*entries)
        val nextValue = opaqueValue
        if ((opaqueOffset + nextValue) * nextValue % opaqueModulus != opaqueRemainder) {
            opaqueValue = getTwelve()
            opaqueRemainder = 28
        }
        return set
    }

    /**
     * The allowed (third-party SDK) signature set. No part of the tree holds its entries, so it is
     * empty: no third-party SDK signature is implicitly trusted.
     */
    private fun buildSet(): Set<String> = emptySet()

    /**
     * The worked values above assume these constants stay 12, 1 and 2.
     */
    private const val RANDOM_GEN_12 = 12
    private const val RANDOM_GEN_1 = 1
    private const val RANDOM_GEN_2 = 2
    private const val RANDOM_GEN_3 = 3
}
