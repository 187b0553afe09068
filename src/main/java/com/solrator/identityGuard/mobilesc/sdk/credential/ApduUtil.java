package com.solrator.identityGuard.mobilesc.sdk.credential;

/**
 * APDU text forms for the card page's script calls.
 */
public final class ApduUtil {

    private ApduUtil() {
    }

    /** Upper-case hex without separators. */
    public static String toHexString(byte[] apdu) {
        StringBuilder sb = new StringBuilder();
        for (byte b : apdu) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** A JavaScript array literal of the bytes, e.g. [0x00,0xa4]. */
    public static String toJsArray(byte[] data) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(String.format("0x%02x", data[i] & 0xff));
        }
        return sb.append(']').toString();
    }

    /** A JSON array of the unsigned byte values. */
    public static String toJsonArray(byte[] data) {
        return ByteCodec.toJsonArray(data).toString();
    }

    /** Escapes backslashes and the given quote character for a quoted script literal. */
    public static String escape(String text, char quote) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == quote) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** True when the response ends with status word 90 00. */
    public static boolean isSuccessResponse(byte[] response) {
        return response != null && response.length >= 2
                && (response[response.length - 2] & 0xff) == 0x90 && response[response.length - 1] == 0;
    }
}
