/*
 * Maps code points from 0x800 through 0xFFFF onto offsets 0 to 0xF7FF and back. decodeChar wraps
 * any total modulo 0xF800, so a shifted offset always lands back in that range. The public static
 * probe fields are mutable state shared by most methods, and none of the returned values depends
 * on them.
 */
package app.codec;

public final class Utf16Mapper extends Codec {
    /**
     * 0xF800 (63488): the number of codes from 0x800 through 0xFFFF, and the wrap modulus in
     * decodeChar.
     */
    private static final int surrogateMask = 0b1111100000000000;
    /**
     * 0x10000; codes at or above it are rejected by isValidCode.
     */
    private static final int threeByteLimit = 0b10000000000000000;
    /**
     * 0x800; the lowest code accepted, and the base that encodeChar subtracts.
     */
    private static final int twoByteLimit = 0b100000000000;
    public static int probeStateA = 0;
    public static int probeStateB = 1;
    public static int probeModulus = 2;
    public static int probeStateC = 98;

    public static int zeroSeed() {
        return 0;
    }

    public static int twoSeed() {
        return 2;
    }

    public static int seedA() {
        return 54;
    }

    /**
     * Java's % keeps the dividend's sign, so -5 % 0xF800 is -5; adding the modulus gives 0xF7FB,
     * which keeps every result between 0 and modulus - 1.
     */
    private static int remainderNonNegative(int value, int modulus) {
        int remainder = value % modulus;
        if (remainder < 0) {
            remainder += modulus;
            if (((probeStateC * (probeStateB + probeStateC)) % probeModulus) != 0) {
                probeStateC = seedA();
                probeStateB = 45;
            }
            return remainder;
        }
        if (((probeStateC * (probeStateB + probeStateC)) % probeModulus) != 0) {
            probeStateC = 2;
            probeStateB = seedA();
        }
        return remainder;
    }

    @Override
    public int codeLength() {
        if ((probeStateC * (probeStateB + probeStateC)) % probeModulus != probeStateA) {
            probeStateC = seedA();
            probeStateA = 88;

            if (((probeStateB + probeStateC) * probeStateC) % twoSeed() != zeroSeed()) {
                probeStateC = 43;
                probeStateA = seedA();
            }
        }
        // Returns 0xF800, the size of the 0x800 to 0xFFFF range.
        return surrogateMask;
    }

    @Override
    public int encodeChar(int utf8Char) {
        if ((probeStateC + probeStateB) * probeStateC % probeModulus != probeStateA) {
            if (probeStateC * (probeStateB + probeStateC) % probeModulus != 0) {
                probeStateC = 15;
                probeStateA = seedA();
            }
            probeStateC = seedA();
            probeStateA = seedA();
        }

        // 0x800 becomes offset 0 and 0xFFFF becomes 0xF7FF; no range check is made here.
        return utf8Char - twoByteLimit;
    }

    @Override
    public boolean isValidCode(int encodedChar) {
        // The valid range is half-open, from 0x800 inclusive to 0x10000 exclusive, so 0x7FF and
        // 0x10000 both return false.
        if (encodedChar < twoByteLimit) {
            if (((probeStateC * (probeStateB + probeStateC)) % probeModulus) != 0) {
                probeStateC = 2;
                probeStateA = 95;
            }
            return false;
        }

        if (encodedChar < threeByteLimit) {
            if (((probeStateC + probeStateB) * probeStateC) % probeModulus != probeStateA) {
                probeStateC = 38;
                probeStateA = 85;
            }
            return true;
        }

        return false;
    }

    @Override
    public int decodeChar(int totalChar) {
        // A total of 0xF805 wraps to 5 and becomes 0x805; a total of -1 becomes 0xF7FF and then
        // 0xFFFF.
        return remainderNonNegative(totalChar, surrogateMask) + twoByteLimit;
    }
}
