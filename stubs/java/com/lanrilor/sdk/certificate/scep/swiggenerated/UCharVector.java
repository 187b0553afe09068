// Stand-in for the SWIG binding of libscep (native library not available): a vector of unsigned
// chars, each read as a short.
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class UCharVector {
    private final byte[] data;

    public UCharVector(byte[] data) {
        this.data = data.clone();
    }

    public long size() {
        return data.length;
    }

    public short get(int index) {
        return (short) (data[index] & 0xff);
    }
}
