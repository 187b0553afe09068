/*
 * Lets the native layer write into a Java output stream, reporting I/O failures as false results
 * instead of exceptions.
 */
package com.pspdfkit.internal;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.jni.NativeDataSink;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Native data sink that writes to an output stream; finish() flushes and closes the stream.
 */
public class OutputStreamDataSink extends NativeDataSink {

    @NonNull
    private final OutputStream outputStream;

    public OutputStreamDataSink(@NonNull OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public boolean writeData(byte[] data) {
        try {
            // The native side learns of a failed write only through the false result; the
            // exception itself is dropped.
            outputStream.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean finish() {
        try {
            // Flushes before closing so buffered bytes reach the stream; a failure in either step
            // returns false.
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
