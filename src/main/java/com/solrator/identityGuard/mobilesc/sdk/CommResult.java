package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Hashtable;

/**
 * A server reply: HTTP status, body and the cookies it set.
 */
public class CommResult {

    private int responseCode;
    private byte[] data;
    private Hashtable cookies;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Hashtable getCookies() {
        return cookies;
    }

    public void setCookies(Hashtable cookies) {
        this.cookies = cookies;
    }
}
