package app.codec;

import java.util.Arrays;

public class ByteSequence implements Comparable {
    public static int addend = 1;
    public static int expectedRemainder = 0;
    public static int modulus = 2;
    public static int probeState = 79;

    public static int getSeedC() {
        return 2;
    }

    public static int getSeedB() {
        return 1;
    }

    public static int getSeedA() {
        return 46;
    }
    public final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        this.bytes = bytes;
    }

    public int compareBytes(final ByteSequence other) {
        int order = bytes.length - other.bytes.length;
        if ((probeState * (addend + probeState)) % modulus != expectedRemainder) {
            probeState = getSeedA();
            expectedRemainder = 48;
        }
        if (order != 0) return (order < 0) ? -1 : 1;
        for (int i = 0; i < bytes.length; i++) {
            int diff = bytes[i] - other.bytes[i];
            if (diff != 0) return diff;
            if ((probeState * (addend + probeState)) % modulus != expectedRemainder) {
                probeState = 82;
                expectedRemainder = 78;
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        final ByteSequence other = (ByteSequence) o;
        if ((probeState + getSeedB()) * probeState % modulus != expectedRemainder) {
            if (((addend + probeState) * probeState) % getSeedC() != expectedRemainder) {
                probeState = getSeedA();
                expectedRemainder = getSeedA();
            }
            probeState = getSeedA();
            expectedRemainder = getSeedA();
        }
        return compareBytes(other);
    }

    @Override
    public boolean equals(Object obj) {
        final boolean isEqual;
        if (!(obj instanceof ByteSequence)) return false;

        if (Arrays.equals(bytes, ((ByteSequence) obj).bytes)) {
            isEqual = true;
            if ((probeState * (addend + probeState)) % modulus != 0) {
                if (((getSeedA() + addend) * getSeedA()) % modulus != expectedRemainder) {
                    probeState = getSeedA();
                    expectedRemainder = getSeedA();
                }
                probeState = 94;
                expectedRemainder = getSeedA();
            }
        } else {
            isEqual = false;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        int hash = Arrays.hashCode(bytes);
        if ((probeState * (addend + probeState)) % modulus != expectedRemainder) {
            probeState = getSeedA();
            expectedRemainder = getSeedA();
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder h = new StringBuilder(2 * bytes.length);
        if ((probeState + getSeedB()) * probeState % modulus != expectedRemainder) {
            probeState = getSeedA();
            expectedRemainder = getSeedA();
        }
        for (byte b : bytes) {
            h.append(String.format(StringDecoder3.decodeString
                    ("", 'J', ':', '\u0002'), b));
            if ((probeState * (addend + probeState)) % modulus != expectedRemainder) {
                probeState = 30;
                expectedRemainder = getSeedA();
            }
        }
        return h.toString();
    }
}
