/*
 * Computes a 32-byte SHA-256 hash with the same buffering scheme as the SHA-1 class.
 * updateInternal collects input into 64-byte blocks, and processBlock expands each block's 16
 * words through 64 rounds into the eight-word state. digest appends padding and the bit length,
 * writes the state out as bytes, then resets for the next message.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public final class Sha256Digest extends Digest {
    private byte[] buffer = new byte[64];
    private int[] state = new int[8];
    private int[] words = new int[16];
    private long byteCount;
    /**
     * Sixty-four entries, one added in each round.
     */
    private static final int[] roundConstants = new int[]{1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998};

    public Sha256Digest() {
        this.reset();
    }

    static int rotateRight(int count, int value) {
        return value << 32 - count | value >>> count;
    }

    private final void processBlock(byte[] block, int offset) {
        int wordCount = this.words.length;
        // Unlike the SHA-1 version, this always reads its words from the given block.
        ByteArrays.bytesToInts(block, offset, this.words, 0, wordCount);
        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int e = this.state[4];
        int f = this.state[5];
        int g = this.state[6];
        int h = this.state[7];

        for (int round = 0; round < 64; ++round) {
            int index = round & 15;
            if (round >= 16) {
                // For round t, slot index still holds word t-16, and slots index+14, +9 and +1
                // hold t-2, t-7 and t-15. The new word sums the two sigma mixes with t-7 and
                // replaces t-16. At t=16 these are slots 14, 9, 1 and 0.
                int w14 = this.words[index + 14 & 15];
                int w1 = this.words[index + 1 & 15];
                int sigma1Sum = this.words[index + 9 & 15] + (w14 >>> 10 ^ rotateRight(17, w14) ^ rotateRight(19, w14));
                int rot7 = rotateRight(7, w1);
                this.words[index] += sigma1Sum + (rot7 ^ rotateRight(18, w1) ^ w1 >>> 3);
            }

            // temp1 combines choose(e,f,g), the rotated mix of e, h, the round constant and the
            // schedule word.
            int temp1 = (e & f ^ ~e & g) + (rotateRight(6, e) ^ rotateRight(11, e) ^ rotateRight(25, e));
            temp1 += h;
            temp1 += roundConstants[round];
            temp1 += this.words[index];
            // temp2 is majority(a,b,c) plus the rotated mix of a.
            int temp2 = a & b ^ a & c ^ b & c;
            temp2 += rotateRight(2, a) ^ rotateRight(13, a) ^ rotateRight(22, a);
            h = g;
            g = f;
            f = e;
            e = d + temp1;
            d = c;
            c = b;
            b = a;
            a = temp1 + temp2;
        }

        // Each working word is added into its state slot, chaining this block to earlier ones.
        int[] st = this.state;
        st[0] += a;
        st = this.state;
        st[1] += b;
        st = this.state;
        st[2] += c;
        st = this.state;
        st[3] += d;
        st = this.state;
        st[4] += e;
        st = this.state;
        st[5] += f;
        st = this.state;
        st[6] += g;
        st = this.state;
        st[7] += h;
    }

    private void padMessage() {
        int index = (int)(this.byteCount & 63L);
        this.buffer[index++] = -128;

        byte[] block;
        // Past 56 bytes there is no space for the 8-byte length: 58 buffered bytes make index 59,
        // so that block is zero-filled and processed and the length goes into a fresh one.
        if (index > 56) {
            ByteArrays.clearBytes(this.buffer, index, 64 - index);
            this.processBlock(this.buffer, 0);
            index = 0;
        }

        ByteArrays.clearBytes(this.buffer, index, 56 - index);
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
        this.processBlock(this.buffer, 0);
    }

    @Override
    public void reset() {
        ByteArrays.clearBytes(this.buffer, 0, -1);
        this.byteCount = 0L;
        this.state[0] = 1779033703;
        this.state[1] = -1150833019;
        this.state[2] = 1013904242;
        this.state[3] = -1521486534;
        this.state[4] = 1359893119;
        this.state[5] = -1694144372;
        this.state[6] = 528734635;
        this.state[7] = 1541459225;
        ByteArrays.clearInts(this.words, 0, this.words.length);
    }

    @Override
    final void updateInternal(byte[] input, int offset, int length) {
        // The buffer position comes from the count before this call's length is added.
        int bufferPos = (int)(this.byteCount & 63L);
        this.byteCount += length;
        int count;
        if (bufferPos != 0) {
            count = 64 - bufferPos;
            // If the new bytes cannot finish the partial block, they are just appended.
            if (count > length) {
                System.arraycopy(input, offset, this.buffer, bufferPos, length);
                return;
            }

            System.arraycopy(input, offset, this.buffer, bufferPos, count);
            this.processBlock(this.buffer, 0);
            offset += count;
            length -= count;
        }

        // After any partial block is completed, length >>> 6 full blocks are hashed in place. The
        // final length & 63 bytes, for example 10 of a 138-byte tail, are buffered.
        for (count = length >>> 6; --count >= 0; offset += 64) {
            this.processBlock(input, offset);
        }

        System.arraycopy(input, offset, this.buffer, 0, length & 63);
    }

    @Override
    public final byte[] digest() {
        this.padMessage();
        byte[] out = new byte[32];
        ByteArrays.intsToBytes(this.state, out, 0);
        // The state is cleared so later updates start a new hash and do not extend this one.
        this.reset();
        return out;
    }

    @Override
    public final int getDigestSize() {
        return 32;
    }
}
