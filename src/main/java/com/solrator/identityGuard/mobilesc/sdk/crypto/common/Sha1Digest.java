/*
 * Computes a 20-byte SHA-1 hash from bytes fed in any chunk sizes. updateInternal gathers input
 * into 64-byte blocks, working straight from the caller's array where whole blocks are available
 * and carrying the remainder in buffer. processBlock folds each block into the five-word state.
 * digest pads the message, writes out the state and resets, so the same object then starts a new
 * message.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public final class Sha1Digest extends Digest {
    private byte[] buffer = new byte[64];
    private int[] state = new int[5];
    private int[] words = new int[16];
    /**
     * Total bytes taken so far; its low six bits give how full buffer is.
     */
    private long byteCount;

    public Sha1Digest() {
        reset();
    }

    static int rotateLeft(int count, int value) {
        return value << count | value >>> 32 - count;
    }

    static final void processBlock(int[] state, int[] words, byte[] block, int offset) {
        int i = state[0];
        int j = state[1];
        int k = state[2];
        int m = state[3];
        int n = state[4];

        int i2;
        // With a null block, processBlock runs on whatever words already holds.
        if(block != null) {
            i2 = words.length;
            ByteArrays.bytesToInts(block, offset, words, 0, i2);
        }

        int i1;
        int i3;
        int i4;

        for(i2 = 0; i2 < 20; ++i2) {
            i1 = i2 & 15;
            if(i2 >= 16) {
                // The message schedule lives in a 16-slot ring: for round t, slots t-3, t-8, t-14
                // and t-16 combine into round t's word, overwriting t-16. At t=16 these are slots
                // 13, 8, 2 and 0.
                i4 = words[i1 + 13 & 15] ^ words[i1 + 8 & 15] ^ words[i1 + 2 & 15] ^ words[i1];
                i4 = rotateLeft(1, i4);
                words[i1] = i4;
            }

            // The four 20-round groups differ only in the mixing function (choose here, parity,
            // majority, parity) and the added constant.
            i3 = rotateLeft(5, i) + (~j & m ^ j & k) + n + 1518500249 + words[i1];
            // The five working words shift down one place each round, with the second word rotated
            // left by 30 on its way.
            n = m;
            m = k;
            k = rotateLeft(30, j);
            j = i;
            i = i3;
        }

        for(i2 = 20; i2 < 40; ++i2) {
            i1 = i2 & 15;
            i4 = words[i1 + 13 & 15] ^ words[i1 + 8 & 15] ^ words[i1 + 2 & 15] ^ words[i1];
            i4 = rotateLeft(1, i4);
            words[i1] = i4;
            i3 = rotateLeft(5, i) + (j ^ k ^ m) + n + 1859775393 + words[i1];
            n = m;
            m = k;
            k = rotateLeft(30, j);
            j = i;
            i = i3;
        }

        for(i2 = 40; i2 < 60; ++i2) {
            i1 = i2 & 15;
            i4 = words[i1 + 13 & 15] ^ words[i1 + 8 & 15] ^ words[i1 + 2 & 15] ^ words[i1];
            i4 = rotateLeft(1, i4);
            words[i1] = i4;
            i3 = rotateLeft(5, i) + (j & k ^ j & m ^ k & m) + n + -1894007588 + words[i1];
            n = m;
            m = k;
            k = rotateLeft(30, j);
            j = i;
            i = i3;
        }

        for(i2 = 60; i2 < 80; ++i2) {
            i1 = i2 & 15;
            i4 = words[i1 + 13 & 15] ^ words[i1 + 8 & 15] ^ words[i1 + 2 & 15] ^ words[i1];
            i4 = rotateLeft(1, i4);
            words[i1] = i4;
            i3 = rotateLeft(5, i) + (j ^ k ^ m) + n + -899497514 + words[i1];
            n = m;
            m = k;
            k = rotateLeft(30, j);
            j = i;
            i = i3;
        }

        // Adding rather than assigning carries earlier blocks into the result.
        state[0] += i;
        state[1] += j;
        state[2] += k;
        state[3] += m;
        state[4] += n;
    }

    private void padMessage() {
        int i = (int)(this.byteCount & 63L);
        this.buffer[i++] = -128;

        byte[] block;
        // If the 0x80 marker leaves no room for the 8-byte length, an extra block is processed.
        // For example, with 60 bytes buffered, i becomes 61, which is more than 56.
        if(i > 56) {
            ByteArrays.clearBytes(this.buffer, i, 64 - i);
            processBlock(this.state, this.words, this.buffer, 0);
            i = 0;
        }

        ByteArrays.clearBytes(this.buffer, i, 56 - i);
        // message length in bits, big-endian
        this.byteCount <<= 3;
        block = this.buffer;
        block[56] = (byte)((int)(this.byteCount >>> 56));
        block[57] = (byte)((int)(this.byteCount >>> 48));
        block[58] = (byte)((int)(this.byteCount >>> 40));
        block[59] = (byte)((int)(this.byteCount >>> 32));
        block[60] = (byte)((int)(this.byteCount >>> 24));
        block[61] = (byte)((int)(this.byteCount >>> 16));
        block[62] = (byte)((int)(this.byteCount >>> 8));
        block[63] = (byte)((int)this.byteCount);
        processBlock(this.state, this.words, this.buffer, 0);
    }

    @Override
    public final void reset() {
        ByteArrays.clearBytes(this.buffer, 0, -1);
        this.byteCount = 0L;
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.state[4] = -1009589776;
        ByteArrays.clearInts(this.words, 0, this.words.length);
    }

    @Override
    final void updateInternal(byte[] input, int offset, int length) {
        // The fill level is read before byteCount grows, so it reflects only the earlier input.
        int i = (int)(this.byteCount & 63L);
        this.byteCount += length;

        int k;
        if(i != 0) {
            k = 64 - i;
            // Input too short to complete the partial block is only buffered.
            if(k > length) {
                System.arraycopy(input, offset, this.buffer, i, length);
                return;
            }

            System.arraycopy(input, offset, this.buffer, i, k);
            processBlock(this.state, this.words, this.buffer, 0);
            offset += k;
            length -= k;
        }

        // Whole blocks come straight from input. Example: with 10 bytes buffered and length 100,
        // 54 bytes fill the buffer, then none of the 46 left form a block, so all 46 go to the
        // buffer. 110 & 63 = 46 matches.
        for(k = length >>> 6; --k >= 0; offset += 64) {
            processBlock(this.state, this.words, input, offset);
        }

        System.arraycopy(input, offset, this.buffer, 0, length & 63);
    }

    @Override
    public final byte[] digest() {
        this.padMessage();
        byte[] out = new byte[20];
        ByteArrays.intsToBytes(this.state, out, 0);
        // Reset is needed because padMessage changed byteCount and the buffer.
        this.reset();
        return out;
    }

    @Override
    public final int getDigestSize() {
        return 20;
    }
}
