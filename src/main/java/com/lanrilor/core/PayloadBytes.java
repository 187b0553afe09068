/*
 * Wraps a byte array, storing and returning the same reference without copying.
 */
package com.lanrilor.core;

public class PayloadBytes {
    private byte[] data;

    public PayloadBytes(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }
}
