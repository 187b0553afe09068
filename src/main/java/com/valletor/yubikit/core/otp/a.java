package com.valletor.yubikit.core.otp;

/**
 * Cyclic Redundancy Check (CRC) with 0x8408 polynomial.
 */
public class a {
    // Residual left by a buffer that ends with its valid CRC.
    private static final short a = (short) 0xF0B8;

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private a() {
        throw new IllegalStateException();
    }

    /**
     * Bit-reflected CRC-16 with start value 0xFFFF and no final XOR; only the first size bytes are
     * read, so size must not exceed bytes.length.
     */
    public static short a(byte[] bytes, int size) {
        int crc = 0xFFFF;
        int i = 0;

        while (i < size) {
            crc ^= bytes[i] & 0xFF;
            int j = 0;
            while (j < 8) {
                int outBit = crc & 1;
                crc >>= 1;
                if (outBit == 1) {
                    crc ^= 0x8408;
                }
                ++j;
            }
            ++i;
        }

        return (short) (crc & 0xFFFF);
    }


    /**
     * True when the buffer, including its stored CRC, leaves the fixed residual.
     */
    public static boolean b(byte[] bytes, int size) {
        return a(bytes, size) == a;
    }

}
