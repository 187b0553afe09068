/*
 * Copies bytes written to a local PipedOutputStream into the write end of a descriptor pipe,
 * running as a background task until the writer closes its stream. The constructor connects an
 * internal PipedInputStream to the given output. call then drains it chunk by chunk and closes
 * both ends.
 */
package com.bradaria.credentialext.spi;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;

public class PipeCopier implements Callable<Boolean> {
    /**
     * Default size in bytes of both the pipe's internal buffer and each copy chunk.
     */
    private static final int bufferSize = 1024;
    private final PipedInputStream input;
    private final ParcelFileDescriptor descriptor;
    private final int chunkSize;

    public PipeCopier(@NonNull PipedOutputStream output, @NonNull ParcelFileDescriptor input) {
        this(output, input, bufferSize);
    }

    public PipeCopier(@NonNull PipedOutputStream output,  // NOPMD
                      @NonNull ParcelFileDescriptor fd,   // NOPMD
                      int chunkSize) {
        this.descriptor = fd;
        this.chunkSize = chunkSize;
        try {
            // Connecting here means writes can start before call runs; a writer blocks once
            // chunkSize unread bytes are buffered. An output that is already connected raises
            // IOException, rethrown unchecked.
            this.input = new PipedInputStream(output, chunkSize);
        } catch (IOException e) {
            throw new RuntimeException("could not create stream pipe", e);
        }
    }

    @Override
    public Boolean call() throws Exception {
        OutputStream output = null;
        try {
            // Closing this stream also closes the descriptor, which signals end of input to the
            // reader on the other end.
            output = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
            int read;
            byte[] frame = new byte[chunkSize];
            // read blocks until bytes arrive and returns -1 only after the writer has closed and
            // the buffer is empty.
            while ((read = this.input.read(frame)) != -1) {
                output.write(frame, 0, read);
            }
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }
        // Reached only when the copy ends normally; any exception from read or write goes to the
        // holder of the task's Future.
        return true;
    }

    // close the source and ignore an exception (if any)
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignore) {
        }
    }
}
