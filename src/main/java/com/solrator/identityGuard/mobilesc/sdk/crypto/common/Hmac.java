/*
 * Computes a keyed hash over any Digest: setKey builds inner and outer pads and primes the digest
 * with the inner pad, the update methods stream message bytes in, and doFinal hashes the outer pad
 * followed by the inner result. setKey must come before any update. doFinal primes the digest
 * again, so one key serves many messages.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public abstract class Hmac {
    private int blockSize;
    // inner pad in the first blockSize bytes, outer pad in the second
    private byte[] pads;
    private Digest digest;
    private byte[] oneByte;

    Hmac(Digest digest, int blockSize) {
        this.blockSize = blockSize;
        this.pads = new byte[blockSize << 1];
        this.digest = digest;
    }

    public final void update(byte value) {
        if(this.oneByte == null) {
            this.oneByte = new byte[1];
        }

        this.oneByte[0] = value;
        this.digest.update(this.oneByte, 0, 1);
    }

    public final void setKey(byte[] key) {
        if(key == null) {
            throw new IllegalArgumentException("The key cannot be null");
        } else {
            int i = key.length;
            // A key longer than one block is hashed first, so a 100-byte key with a 64-byte block
            // is replaced by the digest's output before padding.
            if(i > this.blockSize) {
                this.digest.reset();
                this.digest.update(key, 0, key.length);
                key = this.digest.digest();
                i = key.length;
            }

            int j;
            for(j = 0; j < i; ++j) {
                this.pads[j] = (byte)(54 ^ key[j]);
                this.pads[this.blockSize + j] = (byte)(92 ^ key[j]);
            }

            // Shorter keys act as if zero-padded, because XOR with zero leaves the bare pad bytes.
            while(j < this.blockSize) {
                this.pads[j] = 54;
                this.pads[this.blockSize + j] = 92;
                ++j;
            }

            this.digest.reset();
            this.digest.update(this.pads, 0, this.blockSize);
        }
    }

    public final void update(byte[] input, int offset, int length) {
        this.digest.update(input, offset, length);
    }

    public final byte[] doFinal() {

        // In the shown subclasses, digest() also resets, which lets the outer hash start from a
        // fresh state.
        byte[] inner=digest.digest();
        digest.update(pads,blockSize,blockSize);
        digest.update(inner,0,inner.length);
        byte[] out= digest.digest();

        this.reset();
        return out;
    }

    public final void reset() {
        this.digest.reset();
        this.digest.update(this.pads, 0, this.blockSize);
    }

    public final int getDigestLength() {
        return this.digest.getDigestSize();
    }
}
