// Stand-in for the SWIG binding of libscep (native library not available): a length-tagged string.
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class scep_string {
    private String data = "";
    private long dataLen;

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data.substring(0, (int) Math.min(dataLen, data.length()));
    }

    public void setData_len(long dataLen) {
        this.dataLen = dataLen;
    }

    public long getData_len() {
        return dataLen;
    }
}
