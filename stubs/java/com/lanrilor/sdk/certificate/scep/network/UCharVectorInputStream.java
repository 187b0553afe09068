// Stand-in for the SCEP client library (libscep and its Java layer, not available): reads the
// bytes of a native unsigned-char vector.
package com.lanrilor.sdk.certificate.scep.network;

import com.lanrilor.sdk.certificate.scep.swiggenerated.UCharVector;

import java.io.InputStream;

public class UCharVectorInputStream extends InputStream {
    private final UCharVector vector;
    private int position;

    public UCharVectorInputStream(UCharVector vector) {
        this.vector = vector;
    }

    @Override
    public int read() {
        if (position >= vector.size()) {
            return -1;
        }
        return vector.get(position++) & 0xff;
    }
}
