/*
 * Keeps per-mode registries of sensitive char and byte arrays so they can later be wiped in place.
 * Callers register an array under an integer mode with registerBytes, registerChars or
 * registerEditable, which hand back the same array. The unregister methods drop an array from the
 * listed modes without touching its contents. clearForIds overwrites every array held under the
 * given ids with zeros and then forgets those ids.
 */
package com.lanrilor.crypto.keyderivation;

import android.text.Editable;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.lanrilor.util.ArrayUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class provides the mechanism for tracking, managing, and clearing in memory security artifacts (passwords)
 * and the data they are used to decrypt.
 *
 */
public final class SecureBuffers {

    /**
     * Mode codes used as registry keys; Restricted is a source-only annotation marking parameters
     * that expect these codes.
     */
    public interface Mode {
        int CODE_FIRST = 100;
        int CODE_SECOND = 101;
        @Retention(RetentionPolicy.SOURCE)
        @interface Restricted {
        }
    }

    private static final String TAG = "KeyGuard";
    /**
     * Maps a mode id to the arrays registered under it; a mode keeps an entry only while its set
     * is non-empty.
     */
    private static SparseArray<Set<char[]>> charBuffers = new SparseArray<>();
    private static SparseArray<Set<byte[]>> byteBuffers = new SparseArray<>();

    private SecureBuffers() {
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static synchronized void clearForIds(@Mode.Restricted int... ids) {
        if (ids.length==0){
            return;
        }
        for (int f : ids) {
            Set<byte[]> byteArrays = byteBuffers.get(f);
            if (byteArrays != null) {
                for (byte[] bytes : byteArrays) {
                    // Arrays are zeroed in place, so every other holder of the same reference sees
                    // the wipe.
                    Arrays.fill(bytes, (byte) 0);
                }
            }

            Set<char[]> charArrays = charBuffers.get(f);
            if(charArrays != null) {
                for (char[] chars : charArrays) {
                    Arrays.fill(chars, (char) 0);
                }
            }

            // Removing the entries after wiping means a second clear of the same id finds nothing
            // to do.
            byteBuffers.remove(f);
            charBuffers.remove(f);
        }
    }

    public static boolean isAllZero(byte[] bytes) {
        // Null or empty arrays count as all zero.
        if (ArrayUtils.isEmptyBytes(bytes)) return true;
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    public static synchronized void unregisterBytes(byte[] bytes,Integer mode,@Mode.Restricted Integer... modes) {
        if (ArrayUtils.isEmptyBytes(bytes)) return;
        List<Integer> list = new ArrayList<Integer>(1);
        // The single mode is appended after the varargs, so (bytes, 100, 101) checks 101 first and
        // then 100.
        list.addAll(Arrays.asList(modes));
        list.add(mode);

        for(int f : list){
            Set<byte[]> buffers = byteBuffers.get(f);
            if (buffers == null) continue;

            // Sets of arrays match by reference, so only the exact registered array is removed,
            // never an equal copy.
            buffers.remove(bytes);
            if (buffers.size() > 0) {
                byteBuffers.put(f, buffers);
            } else {
                byteBuffers.remove(f);
            }
        }
    }

    public static synchronized void unregisterChars(char[] chars,Integer mode,@Mode.Restricted Integer... modes) {

        if (ArrayUtils.isEmptyChars(chars)) return;

        List<Integer> list = new ArrayList<Integer>(1);
        list.addAll(Arrays.asList(modes));
        list.add(mode);

        for(int f : list){
            Set<char[]> buffers = charBuffers.get(f);
            if (buffers == null) continue;

            buffers.remove(chars);
            if (buffers.size() > 0) {
                charBuffers.put(f, buffers);
            } else {
                charBuffers.remove(f);
            }
        }
    }

    public static synchronized byte[] registerBytes(byte[] issuedWrapped, Integer mode) {

        // Null or empty arrays are returned without being tracked.
        if (!ArrayUtils.isEmptyBytes(issuedWrapped)) {
            Set<byte[]> buffers = byteBuffers.get(mode);
            if (buffers == null) {
                buffers = new HashSet<byte[]>(1);
            }
            buffers.add(issuedWrapped);
            byteBuffers.put(mode, buffers);
        }

        return issuedWrapped;

    }
    public static char[] registerEditable(@NonNull Editable editable, Integer mode) {
        // Copies the text out of the Editable; only the copy is registered and returned, and the
        // Editable itself is not cleared.
        char[] chars = new char[editable.length()];
        editable.getChars(0, editable.length(), chars, 0);
        return registerChars(chars, mode);
    }

    public static synchronized char[] registerChars(char[] value,Integer mode) {

        if (!ArrayUtils.isEmptyChars(value)) {
            Set<char[]> buffers = charBuffers.get(mode);
            if (buffers == null) {
                buffers = new HashSet<char[]>(1);
            }
            buffers.add(value);
            charBuffers.put(mode, buffers);
        }
        return value;
    }
}
