package com.lanrilor.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class StringUtils {

    private StringUtils() {}

    /**
     * Matches searchStr case-insensitively at every start offset. An empty searchStr matches at
     * offset 0, so it returns true. A searchStr longer than str makes endIndex negative, so the
     * loop never runs and it returns false.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if ((str != null) && (searchStr != null)) {
            int searchStrLength = searchStr.length();
            int endIndex = str.length() - searchStrLength;
            for (int i = 0; i <= endIndex; i++) {
                if (str.regionMatches(true, i, searchStr, 0, searchStrLength)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for null or empty input, then true on the first char that
     * Character.isWhitespace accepts.
     */
    public static boolean containsWhitespace(CharSequence cs) {
        if (isEmpty(cs)) {
            return false;
        }

        int csLength = cs.length();
        for (int i = 0; i < csLength; i++) {
            if (Character.isWhitespace(cs.charAt(i))) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Remove the first {@code base} from a {@code test} string.
	 * If {@code base} < {@code test} (with no common base), then the whole {@code test} string
	 * will be returned.
	 * In case the base and the test string are the same one it will return an empty string
	 *
	 * @param base Base string that will have a common part removed
	 * @param test to be processed string
	 * @return test minus the base
	 *
	 */
    public static String removeCommonPrefix(String base, String test) {
        // A null on either side returns the other argument unchanged.
        if (base == null) return test;
        if (test == null) return base;
        final int difference = indexOfDifference(base, test);
        // Equal strings make indexOfDifference return -1, so the result is empty. Otherwise test
        // is cut from the first differing index, e.g. base "abc", test "abxy" gives "xy".
        if (difference == -1) return EMPTY;
        else return test.substring(difference);
    }

    /**
     * Encodes a {@link String} to a UTF-8 {@link byte[]}.
     *
     * @param str to convert to bytes
     * @return bytes contained in str (or null, if str is null)
     */
    public static byte[] getUtf8Bytes(final String str) {
        if (str == null) {
            return null;
        }

        // Always UTF-8, never the platform default charset, so the bytes are the same on every
        // device.
        return str.getBytes(UTF8);
    }
    /** Represents a failed index search. */
    public static final int INDEX_NOT_FOUND = -1;

    //Empty string
    public static final String EMPTY = "";

    /**
     * <p>Compares two CharSequences, returning the index at which the
     * CharSequences begin to differ.</p>
     * <p/>
     * <p>For example,
     * {@code indexOfDifference("i am a machine", "i am a robot") -> 7}</p>
     * <p/>
     * <pre>
     * StringUtils.indexOfDifference(null, null) = -1
     * StringUtils.indexOfDifference("", "") = -1
     * StringUtils.indexOfDifference("", "abc") = 0
     * StringUtils.indexOfDifference("abc", "") = 0
     * StringUtils.indexOfDifference("abc", "abc") = -1
     * StringUtils.indexOfDifference("ab", "abxyz") = 2
     * StringUtils.indexOfDifference("abcde", "abxyz") = 2
     * StringUtils.indexOfDifference("abcde", "xyz") = 0
     * </pre>
     *
     * @param cs1 the first CharSequence, may be null
     * @param cs2 the second CharSequence, may be null
     * @return the index where cs1 and cs2 begin to differ; -1 if they are equal
     */
    public static int indexOfDifference(final CharSequence cs1, final CharSequence cs2) {
        // This is an identity check, so two nulls, or the same instance, count as equal and return
        // -1.
        if (cs1 == cs2) {
            return INDEX_NOT_FOUND;
        }
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        // If the loop ran off the end of only one sequence, that length is the difference index,
        // e.g. "ab" against "abxyz" gives 2. If both ended together, they are equal.
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return INDEX_NOT_FOUND;
    }

    /**
     * <p>Checks if the CharSequence contains only Unicode letters.</p>
     * <p/>
     * <p>{@code null} will return {@code false}.
     * An empty CharSequence (length()=0) will return {@code false}.</p>
     * <p/>
     * <pre>
     * StringUtils.isAlpha(null)   = false
     * StringUtils.isAlpha("")     = false
     * StringUtils.isAlpha("  ")   = false
     * StringUtils.isAlpha("abc")  = true
     * StringUtils.isAlpha("ab2c") = false
     * StringUtils.isAlpha("ab-c") = false
     * </pre>
     *
     * @param cs the CharSequence to check, may be null
     * @return {@code true} if only contains letters, and is non-null
     */
    public static boolean isAlpha(final CharSequence cs) {
        if (isEmpty(cs)) {
            return false;
        }

        final int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            if (!Character.isLetter(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks chars are printable (32-126 decimal)
     *
     * @param chars string to check if its printable or not
     * @return true if all characters are printable ASCII and false otherwise
     */
    public static boolean isAsciiPrintable(final CharSequence chars) {
        // Unlike isEmpty checks elsewhere, null gives false here. An empty sequence gives true,
        // because no char fails.
        if (chars == null) {
            return false;
        }

        final int sz = chars.length();
        for (int i = 0; i < sz; i++) {
            if (!AsciiUtils.isPrintableAscii(chars.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Using {@link android.util.Base64#decode(String, int)} to see if input is valid base64 or not
     *
     * @param input string to check for base64
     * @return true if string is base 64 else false
     */
    public static boolean isBase64(String input) {
        try {
            // The decoded bytes are discarded. Only whether decoding throws decides the result.
            byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
            return true;
        } catch (NullPointerException e) {
            return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * <p>Checks if a CharSequence is empty ("") or null.</p>
     * <p/>
     * <pre>
     * StringUtils.isEmpty(null)      = true
     * StringUtils.isEmpty("")        = true
     * StringUtils.isEmpty(" ")       = false
     * StringUtils.isEmpty("bob")     = false
     * StringUtils.isEmpty("  bob  ") = false
     * </pre>
     *
     * @param cs the CharSequence to check
     * @return {@code true} if the CharSequence is empty or null
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * <p>Finds the n-th index within a String, handling {@code null}.
     * This method uses {@link String#indexOf(String)}.</p>
     * <p/>
     * <p>A {@code null} String will return {@code -1}.</p>
     * <p/>
     * <pre>
     * StringUtils.ordinalIndexOf(null, *, *)        = -1
     * StringUtils.ordinalIndexOf(*, null, *)        = -1
     * StringUtils.ordinalIndexOf("", "", *)         = 0
     * StringUtils.ordinalIndexOf("aabaabaa", "a", 1)  = 0
     * StringUtils.ordinalIndexOf("aabaabaa", "a", 2)  = 1
     * StringUtils.ordinalIndexOf("aabaabaa", "b", 1)  = 2
     * StringUtils.ordinalIndexOf("aabaabaa", "b", 2)  = 5
     * StringUtils.ordinalIndexOf("aabaabaa", "ab", 1) = 1
     * StringUtils.ordinalIndexOf("aabaabaa", "ab", 2) = 4
     * StringUtils.ordinalIndexOf("aabaabaa", "ba", 1) = 2
     * StringUtils.ordinalIndexOf("aabaabaa", "ba", 2) = 5
     * StringUtils.ordinalIndexOf("aabaabaa", "bax", 2) = -1
     * </pre>
     *
     * @param str        the CharSequence to check, may be null
     * @param searchStr  the CharSequence to find, may be null
     * @param ordinal    the n-th {@code searchStr} to find
     * @return the n-th index of the search CharSequence,
     * {@code -1} (INDEX_NOT_FOUND) if no match or {@code null} string input
     */
    public static int ordinalIndexOf(String str, String searchStr, int ordinal) {
        // Ordinals start at 1. Zero or negative ordinals never match.
        if (str == null || searchStr == null || ordinal <= 0) {
            return INDEX_NOT_FOUND;
        }
        /**
         * according to the method implementation, empty string
         * always exists with position 0 for any input string.
         */
        if (searchStr.length() == 0) {
           return 0;
        }
        int found = 0;
        // set the initial index beyond the end of the string
        // this is to allow for the initial index decrement/increment
        int index = INDEX_NOT_FOUND;
        // Each search restarts one past the previous hit, so overlapping matches count. For "aaa"
        // with "aa", ordinal 2 is index 1.
        do {
            index = str.indexOf(searchStr, index + 1);
            if (index < 0) {
                // Returns INDEX_NOT_FOUND as soon as fewer than ordinal matches exist.
                return index;
            }
            found++;
        } while (found < ordinal);
        return index;
    }

    /**
     * Simple utility method to check if a given source string starts with
     * any of the strings in the list of delimiters All strings are checked
     * for null and empty values for safety.
     *
     * @param source string to check for matches of startWithValues.
     * @param startWithValues One of these items needs to be at the start of source to return true.
     * @return True if source starts with any of the strings in startWithValues, false otherwise.
     */
    public static boolean startsWithAny(String source, String... startWithValues) {

        boolean result = false;
        // Null entries in startWithValues are skipped. An empty string entry matches any non-empty
        // source.
        if(!StringUtils.isEmpty(source)
                && !ArrayUtils.isEmptyArray(startWithValues)) {

            for(String check : startWithValues) {

                if(check != null && source.startsWith(check)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * <p>Gets the substring after the first occurrence of a separator.
     * The separator is not returned.</p>
     * <p/>
     * <p>A {@code null} string input will return {@code null}.
     * An empty ("") string input will return the empty string.
     * A {@code null} separator will return the empty string if the
     * input string is not {@code null}.</p>
     * <p/>
     * <pre>
     * StringUtils.substringAfter(null, *)      = null
     * StringUtils.substringAfter("", *)        = ""
     * StringUtils.substringAfter(*, null)      = ""
     * StringUtils.substringAfter("abc", "a")   = "bc"
     * StringUtils.substringAfter("abcba", "b") = "cba"
     * StringUtils.substringAfter("abc", "c")   = ""
     * StringUtils.substringAfter("abc", "d")   = ""
     * StringUtils.substringAfter("abc", "")    = "abc"
     * </pre>
     *
     * @param str       the String to get a substring from, may be null
     * @param separator the String to search for, may be null
     * @return the substring after the first occurrence of the separator,
     * {@code null} if null String input
     */
    public static String substringAfter(final String str, final String separator) {
        if (isEmpty(str)) {
            return str;
        }
        if (separator == null) {
            return EMPTY;
        }
        final int pos = str.indexOf(separator);
        if (pos == INDEX_NOT_FOUND) {
            return EMPTY;
        }
        return str.substring(pos + separator.length());
    }

    /**
     * <p>Gets the substring after the last occurrence of a separator.
     * The separator is not returned.</p>
     * <p/>
     * <p>A {@code null} string input will return {@code null}.
     * An empty ("") string input will return the empty string.
     * An empty or {@code null} separator will return the empty string if
     * the input string is not {@code null}.</p>
     * <p/>
     * <pre>
     * StringUtils.substringAfterLast(null, *)      = null
     * StringUtils.substringAfterLast("", *)        = ""
     * StringUtils.substringAfterLast(*, "")        = ""
     * StringUtils.substringAfterLast(*, null)      = ""
     * StringUtils.substringAfterLast("abc", "a")   = "bc"
     * StringUtils.substringAfterLast("abcba", "b") = "a"
     * StringUtils.substringAfterLast("abc", "c")   = ""
     * StringUtils.substringAfterLast("a", "a")     = ""
     * StringUtils.substringAfterLast("a", "z")     = ""
     * </pre>
     *
     * @param str       the String to get a substring from, may be null
     * @param separator the String to search for, may be null
     * @return the substring after the last occurrence of the separator,
     * {@code null} if null String input
     */
    public static String substringAfterLast(final String str, final String separator) {
        if (isEmpty(str)) {
            return str;
        }
        if (isEmpty(separator)) {
            return EMPTY;
        }
        final int pos = str.lastIndexOf(separator);
        // A separator found only at the very end leaves nothing after it, so this returns empty
        // without building a substring.
        if (pos == INDEX_NOT_FOUND || pos == str.length() - separator.length()) {
            return EMPTY;
        }
        return str.substring(pos + separator.length());
    }

    /**
     * <p>Gets the substring before the first occurrence of a separator.
     * The separator is not returned.</p>
     *
     * <p>A {@code null} string input will return {@code null}.
     * An empty ("") string input will return the empty string.
     * A {@code null} separator will return the input string.</p>
     *
     * <p>If nothing is found, the string input is returned.</p>
     *
     * <pre>
     * StringUtils.substringBefore(null, *)      = null
     * StringUtils.substringBefore("", *)        = ""
     * StringUtils.substringBefore("abc", "a")   = ""
     * StringUtils.substringBefore("abcba", "b") = "a"
     * StringUtils.substringBefore("abc", "c")   = "ab"
     * StringUtils.substringBefore("abc", "d")   = "abc"
     * StringUtils.substringBefore("abc", "")    = ""
     * StringUtils.substringBefore("abc", null)  = "abc"
     * </pre>
     *
     * @param str
     *            the String to get a substring from, may be null
     * @param separator
     *            the String to search for, may be null
     * @return the substring before the first occurrence of the separator,
     *         {@code null} if null String input
     */
    public static String substringBefore(String str, String separator) {
        if (isEmpty(str) || separator == null) {
            return str;
        }
        // An empty separator is found at index 0, so nothing comes before it.
        if (separator.isEmpty()) {
            return EMPTY;
        }
        int pos = str.indexOf(separator);
        if (pos == INDEX_NOT_FOUND) {
            return str;
        }
        return str.substring(0, pos);
    }

    /**
     * <p>Gets the substring before the last occurrence of a separator.
     * The separator is not returned.</p>
     *
     * <p>A {@code null} string input will return {@code null}.
     * An empty ("") string input will return the empty string.
     * An empty or {@code null} separator will return the input string.</p>
     *
     * <p>If nothing is found, the string input is returned.</p>
     *
     * <pre>
     * StringUtils.substringBeforeLast(null, *)      = null
     * StringUtils.substringBeforeLast("", *)        = ""
     * StringUtils.substringBeforeLast("abcba", "b") = "abc"
     * StringUtils.substringBeforeLast("abc", "c")   = "ab"
     * StringUtils.substringBeforeLast("a", "a")     = ""
     * StringUtils.substringBeforeLast("a", "z")     = "a"
     * StringUtils.substringBeforeLast("a", null)    = "a"
     * StringUtils.substringBeforeLast("a", "")      = "a"
     * </pre>
     *
     * @param str
     *            the String to get a substring from, may be null
     * @param separator
     *            the String to search for, may be null
     * @return the substring before the last occurrence of the separator,
     *         {@code null} if null String input
     */
    public static String substringBeforeLast(String str, String separator) {
        // Unlike substringBefore, an empty separator returns str unchanged here.
        if (isEmpty(str) || isEmpty(separator)) {
            return str;
        }
        int pos = str.lastIndexOf(separator);
        if (pos == INDEX_NOT_FOUND) {
            return str;
        }
        return str.substring(0, pos);
    }

    public static final Charset UTF8 = Charset.forName("UTF-8");

    // Bit masks to extract significant bytes in UTF-8 areas.
    private static final int COMMON_MASK = 0xc0;
    /**
     * Each mask keeps one more high bit than the previous one. A lead byte with k leading ones,
     * then a zero, equals the next-smaller mask under it. That is how the continuation count is
     * chosen.
     */
    private static final int C2_MASK = 0xe0;
    private static final int C3_MASK = 0xf0;
    private static final int C4_MASK = 0xf8;
    private static final int C5_MASK = 0xfc;
    private static final int C6_MASK = 0xfe;
    // Bit masks to extract the remaining 6 bits for non-first UTF-8 bytes.
    private static final int NON_FIRST_MASK = (1 << 6) - 1;
    /**
     * This keeps the 5 payload bits of a 2-byte lead. It is shifted right once per extra
     * continuation byte, giving 0x1f, 0x0f, 0x07 for 1, 2, 3 continuations.
     */
    private static final int FIRST_2_MASK = (1 << 5) - 1;

    /** Decodes UTF8 strings. Errors will be replaced with a replacement character. */
    @Deprecated
    public static String decodeUtf8Lossy(final byte[] click) {
        // A null array, an empty one, or one of only zeros all give an empty string.
        if (ByteArrayUtils.isNullOrAllZero(click)) {
            return "";
        }
        // One char per input byte is always enough. Only a 4-byte sequence yields two chars, and
        // that is still fewer than its bytes.
        final char[] chars = new char[click.length];
        int j = 0;
        outer:
        for (int i = 0; i < click.length; ) {
            final byte b = click[i++];
            if ((b & 0x80) == 0) {
                chars[j++] = (char) (b & 0xff);
                continue;
            }
            // Number of continuation bytes that follow the lead byte.
            int numChars;
            // Lead bytes select 1 to 5 continuation bytes. Any other byte with the top bit set
            // becomes U+FFFD on its own.
            if ((b & C2_MASK) == COMMON_MASK) {
                numChars = 1;
            } else if ((b & C3_MASK) == C2_MASK) {
                numChars = 2;
            } else if ((b & C4_MASK) == C3_MASK) {
                numChars = 3;
            } else if ((b & C5_MASK) == C4_MASK) {
                numChars = 4;
            } else if ((b & C6_MASK) == C5_MASK) {
                numChars = 5;
            } else {
                chars[j++] = '\ufffd';
                continue;
            }
            // Ensure enough bytes remain before processing any of them.
            if (i + numChars > click.length) {
                chars[j++] = '\ufffd';
                continue;
            }
            // Pull out bits from first byte and add to character.
            int code = b & (FIRST_2_MASK >> (numChars - 1));
            for (int k = 0; k < numChars; k++) {
                byte c = click[i++];
                // Check that all of the remaining bits are suffixes.
                if ((c & COMMON_MASK) != 0x80) {
                    chars[j++] = '\ufffd';
                    // The bad byte is pushed back, so it is decoded as the start of the next
                    // sequence rather than lost.
                    i--;
                    continue outer;
                }
                // Each continuation adds 6 bits. For E2 82 AC: (0x2 << 12) | (0x02 << 6) | 0x2C =
                // 0x20AC.
                code = (code << 6) | (c & NON_FIRST_MASK);
            }
            // Check for surrogates and values beyond the acceptable range.
            if (code >= 0xd800 && code <= 0xdfff) {
                chars[j++] = '\ufffd';
            } else if (code > 0x10ffff) {
                chars[j++] = '\ufffd';
            } else if (code < 0x10000) {
                chars[j++] = (char) code;
            } else {
                // Split into high and low surrogate.
                final int lowBits = code & 0xffff;
                // The value is split into UTF-16 surrogates. For 0x1F600: lowBits 0xF600, plane 1
                // - 1 = 0, so high = 0xD800 | 0x3D = 0xD83D, and low = 0xDC00 | 0x200 = 0xDE00.
                final int high = ((((code >> 16) & 0x1f) - 1) & 0xffff) << 6 | 0xd800 | (lowBits >> 10);
                final int low = 0xdc00 | (lowBits & 0x3ff);
                chars[j++] = (char) high;
                chars[j++] = (char) low;
            }
        }
        // The array is trimmed only when replacements or multi-byte sequences made the output
        // shorter than the input.
        return new String((j == chars.length) ? chars : Arrays.copyOf(chars, j));
    }
}
