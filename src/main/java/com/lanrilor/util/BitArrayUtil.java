/*
 * Static helpers that treat a byte array as a bit set and build an int mask from a list of bit
 * positions, plus a parser that turns MAC address text into six bytes. Bit index n lives in byte n
 * / 8 at bit n % 8, counted from the least significant end, so the array helpers all route through
 * byteIndex and bitIndex.
 */
package com.lanrilor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BitArrayUtil
{
    private static final byte DEFAULT_BIT = 0x01;

    /**
     * For index 13, byteIndex gives byte 1 and this gives bit 5.
     */
    public static int bitIndex(int aIndex)
    {
        return aIndex % Byte.SIZE;
    }

    public static int byteIndex(int aIndex)
    {
        return aIndex / Byte.SIZE;
    }

    /**
     * Returns six zero bytes for null or for any string that is not exactly 17 characters long.
     * Otherwise byte i comes from the hex pair at characters 3i and 3i+1, so the pair "45" at i =
     * 2 gives 0x45, and the separator characters are never read.
     */
    public static byte[] parseMacAddress(String mac)
    {
        byte[] bytes = new byte[6];
        if(mac == null)
        {
            return bytes;
        }

        // 01:23:45:67:89:AB = 17 characters
        if(mac.length() == 17)
        {
            for(int i = 0; i < bytes.length; i++)
            {
                bytes[i] =
                        (byte) ((Character.digit(mac.charAt(3 * i), 16) << 4)
                                + Character.digit(mac.charAt((3 * i) + 1), 16));
            }
        }
        return bytes;
    }

    private static int orAll(ArrayList<Integer> aArrayList)
    {
        int bit = aArrayList.get(0);
        for(int i = 1; i < aArrayList.size(); i++)
        {
            bit = bit | aArrayList.get(i);
        }

        return bit;
    }

    /**
     * Each position becomes 2^i and the results are ORed together, so [0, 3] gives 1 | 8 = 9. An
     * empty list makes orAll's get(0) throw IndexOutOfBoundsException.
     */
    public static int toBitmask(List<Integer> aToTransform)
    {
        ArrayList<Integer> singularBits = new ArrayList<>();

        for(Integer i : aToTransform)
        {
            singularBits.add((int) Math.pow(2, i));
        }

        return orAll(singularBits);
    }

    /**
     * Returns whether the given bit of the byte is set.
     */
    public static boolean isBitSet(byte aDataValuePointingAtBit, int aBit)
    {
        return (aDataValuePointingAtBit & (DEFAULT_BIT << aBit)) != 0;
    }

    public static boolean isBitSetInArray(int aIndex, byte[] aData)
    {
        byte dataByte = aData[byteIndex(aIndex)];
        // Bit 7 still tests true here because the int mask 0x80 ANDed with the sign-extended byte
        // stays 0x80, which is positive.
        return (DEFAULT_BIT << bitIndex(aIndex) & dataByte) > 0;
    }

    public static int withBit(int aIndex, int aToBitWith)
    {
        return aToBitWith | DEFAULT_BIT << aIndex;
    }

    public static void setBitInArray(int aIndex, byte[] aData)
    {
        int byteIndex = byteIndex(aIndex);
        byte dataByte = aData[byteIndex];
        dataByte = (byte) (dataByte | DEFAULT_BIT << bitIndex(aIndex));
        aData[byteIndex] = dataByte;
    }

    public static void clearBitInArray(int aIndex, byte[] aData)
    {
        int byteIndex = byteIndex(aIndex);

        byte dataByte = aData[byteIndex];
        // The complemented mask has every bit set except the target one, so only that bit is
        // cleared.
        dataByte = (byte) (dataByte & ~(DEFAULT_BIT << bitIndex(aIndex)));
        aData[byteIndex] = dataByte;
    }

    public static void clearAllBits(byte[] aBitArray)
    {
        Arrays.fill(aBitArray, (byte) 0);
    }

}
