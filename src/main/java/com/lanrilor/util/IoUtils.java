/*
 * Static stream helpers: closing cursors and Closeables while tolerating null, and copying bytes
 * or decoded chars in 4096-unit chunks. copyStream, copyStreamLong and readToByteArray all go
 * through copyStreamWithBuffer, the only loop over byte input. None of the copy methods close the
 * caller's streams.
 */
package com.lanrilor.util;

import android.database.Cursor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public final class IoUtils {
    private static final int BUFFER_SIZE = 4096;

    public static final int EOF = -1;

    private IoUtils(){
    }

    public static void closeCursor(final Cursor cur) {
        if (null != cur) cur.close();
    }

    /**
     * An IOException from close is swallowed, so this can sit in a finally block without replacing
     * an earlier exception.
     */
    public static void closeQuietly(final Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (final IOException e) {
                // Do nothing
            }
        }
    }

    public static int copyStream(final InputStream in, final OutputStream out) throws IOException {
        final long count = copyStreamLong(in, out);
        // Counts above Integer.MAX_VALUE return EOF (-1) rather than a truncated int, although all
        // bytes were copied.
        if (count > Integer.MAX_VALUE) {
            return EOF;
        }
        return (int) count;
    }

    public static void copyToWriter(final InputStream in, final Writer out) throws IOException{
        int n;
        char[] buffer = new char[4096];
        // Bytes are decoded with the platform default charset, so the text depends on the device
        // setting.
        Reader reader = new InputStreamReader(in, Charset.defaultCharset());
        while(-1 != (n = reader.read(buffer))){
            out.write(buffer, 0, n);
        }
    }

    public static long copyStreamLong(final InputStream in, final OutputStream out) throws IOException {
        return copyStreamWithBuffer(in, out, new byte[BUFFER_SIZE]);
    }

    public static long copyStreamWithBuffer(final InputStream in, final OutputStream out, final byte[] buffer) throws IOException{
        // A long count lets streams beyond 2 GB be totalled without wrapping.
        long count = 0;
        int n;
        while(EOF != (n = in.read(buffer))){
            out.write(buffer,0,n);
            count += n;
        }
        return count;
    }

    public static byte[] readToByteArray(final InputStream in) throws IOException{
        ByteArrayOutputStream bos = null;
        byte[] value;
        try{
            bos = new ByteArrayOutputStream();
            copyStream(in, bos);
            value = bos.toByteArray();
        }finally {
            IoUtils.closeQuietly(bos);
        }
        return value;
    }
}
