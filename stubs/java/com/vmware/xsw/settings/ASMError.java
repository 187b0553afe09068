/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry): an error reported for a settings request.
 */
package com.vmware.xsw.settings;

public final class ASMError {

    private final int code;
    private final String domain;
    private final String message;

    public ASMError(int code, String domain, String message) {
        this.code = code;
        this.domain = domain;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return domain;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return domain + " " + code + ": " + message;
    }
}
