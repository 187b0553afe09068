/*
 * Builds a set of string fields at class initialization: every PART_ field is declared as an empty
 * string and then overwritten once in the init block by a StringDecoder3 call that takes the
 * field's current value plus char arguments. Because the fields are @JvmField vars, Java callers
 * read them as static fields, and the first such access runs the initializers and then the init
 * block, so readers see the assigned values. The fields stay mutable, so any later write replaces
 * them for every reader.
 */
package com.lanrilor.signaturevalidation

import app.codec.StringDecoder3

object SignatureConstants {
    const val EMPTY = ""

    /**
     * SEED and OFFSET feed only the parity test in init; their initial values decide whether that
     * branch runs.
     */
    @JvmField
    var SEED: Int = 52
    @JvmField
    var OFFSET: Int = 1

    @JvmField
    var DIVISOR = 2
    @JvmField
    var CHECK_VALUE: Int =
        0

    /**
     * Used as the modulus of the parity test in init.
     */
    @JvmStatic
    fun getTwoConstant(): Int {
        return 2
    }

    @JvmStatic
    fun getThreeConstant(): Int {
        return 3
    }

    /**
     * Declared first but assigned last, after all the single-letter parts.
     */
    @JvmField
    var PART_UPPER_A: String = ""

    @JvmField
    var PART_A: String = ""
    @JvmField
    var PART_B: String = ""
    @JvmField
    var PART_C: String = ""
    @JvmField
    var PART_D: String = ""

    @JvmField
    var PART_E: String = ""
    @JvmField
    var PART_F: String = ""
    @JvmField
    var PART_G: String = ""
    @JvmField
    var PART_H: String = ""
    @JvmField
    var PART_I: String = ""
    @JvmField
    var PART_J: String = ""
    @JvmField
    var PART_K: String = ""
    @JvmField
    var PART_L: String = ""
    @JvmField
    var PART_M: String = ""
    @JvmField
    var PART_N: String = ""
    @JvmField
    var PART_O: String = ""

    @JvmField
    var PART_P: String = ""
    @JvmField
    var PART_Q: String = ""
    @JvmField
    var PART_S: String = ""
    @JvmField
    var PART_T: String = ""

    @JvmField
    var PART_U: String = ""
    @JvmField
    var PART_V: String = ""
    @JvmField
    var PART_W: String = ""
    @JvmField
    var PART_X: String = ""

    @JvmField
    var PART_Y: String = ""
    @JvmField
    var PART_Z: String = ""

    init {

        // Each decodeSegment call passes two chars and each decodeString call passes three;
        // Int.toChar turns each number into the char with that code unit.
        PART_A =  StringDecoder3.decodeSegment(PART_A ,
            183.toChar(),0.toChar() )

        PART_B =  StringDecoder3.decodeSegment(PART_B ,
            251.toChar(),5.toChar() )

        PART_C =  StringDecoder3.decodeSegment(PART_C ,
            10.toChar(),4.toChar() )

        PART_D =  StringDecoder3.decodeString(PART_D ,
            60.toChar(),198.toChar(),3.toChar() )

        PART_E =  StringDecoder3.decodeSegment(PART_E ,
            12.toChar(),4.toChar() )

        PART_F = StringDecoder3.decodeSegment(PART_F ,
            52.toChar(),0.toChar() )

        PART_G =  StringDecoder3.decodeString(PART_G ,
            34.toChar(),81.toChar(),3.toChar() )

        PART_H =  StringDecoder3.decodeString(PART_H ,
            96.toChar(),20.toChar(),0.toChar() )

        PART_I =  StringDecoder3.decodeSegment(PART_I ,
            34.toChar(),3.toChar() )

        PART_J =  StringDecoder3.decodeSegment(PART_J ,
            205.toChar(),3.toChar() )

        PART_K =  StringDecoder3.decodeString(PART_K ,
            242.toChar(),37.toChar(),3.toChar() )

        // Counter update that does not affect the decoded values
        if (SEED * (OFFSET + SEED) % getTwoConstant() != 0){
            // Reached only when SEED*(OFFSET+SEED) is odd; with the field initializers already
            // run, 52*(1+52)=2756 is even, so SEED and OFFSET keep 52 and 1 here.
            SEED = 28
            OFFSET = 77
        }

        // PART_L onward run after the parity check, but their arguments do not read SEED or
        // OFFSET, so the check does not change what they receive.
        PART_L =  StringDecoder3.decodeSegment(PART_L ,
            142.toChar(),0.toChar() )

        PART_M =  StringDecoder3.decodeSegment(PART_M ,
            107.toChar(),0.toChar() )

        PART_N = StringDecoder3.decodeString(PART_N ,
            64.toChar(),125.toChar(),0.toChar() )

        PART_O =  StringDecoder3.decodeSegment(PART_O ,
            224.toChar(),5.toChar() )

        PART_P =  StringDecoder3.decodeSegment(PART_P ,
            132.toChar(),3.toChar() )

        PART_Q =  StringDecoder3.decodeSegment(PART_Q ,
            39.toChar(),4.toChar() )

        PART_S =  StringDecoder3.decodeSegment(PART_S ,
            45.toChar(),1.toChar() )

        PART_T =  StringDecoder3.decodeSegment(PART_T ,
            131.toChar(),5.toChar() )

        PART_U =  StringDecoder3.decodeSegment(PART_U ,
            88.toChar(),2.toChar() )

        PART_V =  StringDecoder3.decodeString(PART_V ,
            151.toChar(),103.toChar(),1.toChar() )

        PART_W =  StringDecoder3.decodeSegment(PART_W ,
            204.toChar(),2.toChar() )

        PART_X =  StringDecoder3.decodeSegment(PART_X ,
            90.toChar(),3.toChar() )

        PART_Y =  StringDecoder3.decodeString(PART_Y ,
            178.toChar(),140.toChar(),2.toChar() )

        PART_Z =  StringDecoder3.decodeSegment(PART_Z ,
            142.toChar(),3.toChar() )

        PART_UPPER_A =  StringDecoder3.decodeSegment(PART_UPPER_A ,
            17.toChar(),3.toChar() )
    }
}
