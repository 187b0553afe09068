package com.lanrilor.util;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public final class ByteConverter
{
    private static final String BYTE_TAG = "ByteConverter";

    private ByteConverter(){}

    //CHECKSTYLE OFF: JavadocMethod

    /**
     * Create a byte[] from a provided char[].
     *
     * @return Returns the created byte[], null on any error.
     */
    @Nullable
    public static byte[] charsToBytes(char[] chars)
    {
        // The platform default charset is used, so the bytes can be read back only with the same
        // charset, as bytesToChars does.
        if (chars == null)
            return null;
        byte[] bytes = null;
        CharsetEncoder encoder = Charset.defaultCharset().newEncoder();
        try
        {
            ByteBuffer buf = encoder.encode(CharBuffer.wrap(chars));
            // limit() is the number of encoded bytes. The backing array can be larger, so only
            // that many bytes are copied.
            bytes = new byte[buf.limit()];
            buf.get(bytes);
        }
        catch (CharacterCodingException e)
        {
            LanriLorLog.error(BYTE_TAG, "Error creating byte[] from char[]", e);
        }
        return bytes;
    }

    /**
     * Create a char[] from a provided byte[].
     *
     * @return Returns the created char[], null on any error.
     */
    @Nullable
    public static char[] bytesToChars(byte[] bytes)
    {
        if (bytes == null)
            return null;
        char[] chars = null;
        // Malformed input for the default charset throws CharacterCodingException, so this returns
        // null instead of substituting characters.
        CharsetDecoder decoder = Charset.defaultCharset().newDecoder();
        try
        {
            CharBuffer buf = decoder.decode(ByteBuffer.wrap(bytes));
            chars = new char[buf.limit()];
            buf.get(chars);
        }
        catch (CharacterCodingException e)
        {
            LanriLorLog.error(BYTE_TAG, "Error creating char[] from byte[]", e);
        }
        return chars;
    }

    /**
     * Convert a byte array to Hex string
     *
     * @param bytes the byte array
     * @return return a hex presentation of the byte array
     */
    public static String bytesToHex(byte[] bytes)
    {
        // Two characters per byte. Null input throws NullPointerException here.
        StringBuilder buffer = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            // The & 255 drops sign extension, so -1 becomes "ff" rather than "ffffffff".
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() < 2)
            {
                // Pads single digits, so 0x0A becomes "0a" and every byte takes exactly two
                // characters.
                buffer.append('0');
            }
            buffer.append(hex);
        }
        return buffer.toString();
    }

    /**
     * Create a new byte[] with the values of the provided byte[] reversed.
     * @param bytes The byte[] to reverse. If null, null is returned.
     *
     * @return The newly created reveres byte[].
     */
    public static byte[] reverseBytes(byte[] bytes)
    {
        if (bytes == null)
            return null;
        int len = bytes.length;
        byte[] reversted = new byte[len];
        for (int i = len - 1; i >= 0; --i)
        {
            // Element i goes to position len-1-i. For example, {1,2,3} becomes {3,2,1}.
            reversted[len - (i + 1)] = bytes[i];
        }
        return reversted;
    }

    /**
     * Converts a short to a little-endian byte[].
     * @return returns a byte[] containing the short's bytes.
     */
    public static byte[] shortToBytes(short value)
    {
        // Low byte first. For example, 0x1234 gives {0x34, 0x12}.
        byte[] retStr = new byte[2];
        retStr[0] = (byte)(value & 0xFF);
        retStr[1] = (byte)((value >> 8) & 0xFF);
        return retStr;
    }
    //CHECKSTYLE ON: JavadocMethod
}
