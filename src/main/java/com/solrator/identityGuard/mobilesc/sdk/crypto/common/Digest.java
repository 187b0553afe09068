/*
 * Base for streaming hashes: update checks the byte range, then passes it to the subclass's
 * updateInternal; digest returns the hash and reset restarts.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public abstract class Digest {
    private byte[] m_oneByte;

    Digest() {
    }

    public abstract void reset();

    public final void update(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        if(paramArrayOfByte == null || paramInt2 == 0) {
            return;
        }

        // Null or empty input has already returned; the sum test catches int overflow, e.g. offset
        // 10 plus length Integer.MAX_VALUE wraps negative and throws.
        if(paramInt1 < 0 || paramInt1 > paramArrayOfByte.length || paramInt2 < 0 || paramInt1 + paramInt2 < 0 || paramInt1 + paramInt2 > paramArrayOfByte.length) {
            throw new IndexOutOfBoundsException();
        }

        this.updateInternal(paramArrayOfByte, paramInt1, paramInt2);
    }

    abstract void updateInternal(byte[] paramArrayOfByte, int paramInt1, int paramInt2);

    public abstract byte[] digest();

    public abstract int getDigestSize();
}
