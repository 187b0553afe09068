/*
 * Adapts a document data provider to InputStream, keeping its own read position that starts at
 * zero and only moves forward.
 */
package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.document.providers.DocumentDataProvider;

import java.io.InputStream;

/**
 * Reads a data provider's bytes from the start, as a stream.
 */
public final class DataProviderInputStream extends InputStream {

    @NonNull private final DocumentDataProvider dataProvider;
    private long position;

    public DataProviderInputStream(@NonNull DocumentDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        // Masks the byte to 0–255 so a byte of 0xFF isn't mistaken for the end-of-stream value -1.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) {
        // With size 10 and position 8, a request for 5 bytes asks the provider for only 2, and the
        // next call returns -1.
        long left = dataProvider.getSize() - position;
        if (left <= 0) {
            return -1;
        }
        byte[] data = dataProvider.read(Math.min(length, left), position);
        // An empty chunk is treated as end of stream, which also keeps callers from looping on
        // zero-byte reads.
        if (data.length == 0) {
            return -1;
        }
        System.arraycopy(data, 0, buffer, offset, data.length);
        position += data.length;
        return data.length;
    }
}
