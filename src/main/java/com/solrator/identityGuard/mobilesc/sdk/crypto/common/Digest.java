/*
 * Abstract base for hashes fed in chunks: the public update checks the range and passes the bytes
 * to the subclass's updateInternal, and digest returns the finished hash.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public abstract class Digest {
    private byte[] m_oneByte;

    Digest() {
    }

    public abstract void reset();

    public final void update(byte[] input, int offset, int length) {
        // Null input or a zero length returns without any effect, before the range check runs.
        if(input == null || length == 0) {
            return;
        }

        if(offset < 0 || offset > input.length || length < 0 || offset + length < 0 || offset + length > input.length) {
            throw new IndexOutOfBoundsException();
        }

        this.updateInternal(input, offset, length);
    }

    abstract void updateInternal(byte[] input, int offset, int length);

    public abstract byte[] digest();

    public abstract int getDigestSize();
}
