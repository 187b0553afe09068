package com.lanrilor.signaturevalidation

import app.codec.StringDecoder3

// This file shows part of the SignatureLists object. It builds the signature map and
// the signature and allowed sets, using guard values that are updated as they are read.
// Members used here but declared elsewhere in the object:
//   private fun createSignatureSet(): Set<String>
//   private fun buildSet(): Set<String>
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

    private const val RANDOM_GEN_12 = 12
    private const val RANDOM_GEN_1 = 1
    private const val RANDOM_GEN_2 = 2
    private const val RANDOM_GEN_3 = 3
}
