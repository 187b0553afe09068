/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry): the Context of one request, filled by the Java Settings and read back after the
 * provider ran.
 */
package com.vmware.xsw.settings.providers;

import com.vmware.xsw.settings.ResultState;
import com.vmware.xsw.settings.Value;
import com.vmware.xsw.settings.ValueType;

public final class RequestContext extends Context {

    private static final String METADATA = "._asm_metadata.";

    private final String command;
    private final String keypath;
    private final String principal;
    private final String specifier;
    private final short arrayIndex;
    private final boolean arrayIndexing;
    private final boolean metadata;
    private final String baseSchema;
    private final ValueType expectedType;
    private final com.vmware.xsw.settings.Settings settings;
    private final boolean hasValue;
    private Value result;
    private ResultState resultState = ResultState.UNMODIFIED;
    private int errorCode;
    private String errorDomain;
    private String errorString;

    public RequestContext(com.vmware.xsw.settings.Settings settings, String command, String keypath,
                          String baseSchema, Value value, ValueType expectedType) {
        this.settings = settings;
        this.command = command;
        this.baseSchema = baseSchema;
        this.expectedType = expectedType;
        this.hasValue = value != null;
        this.result = value;
        int meta = keypath.indexOf(METADATA);
        if (meta >= 0) {
            // "a.b._asm_metadata.children[2]": principal "a.b", specifier "children", index 2.
            metadata = true;
            principal = keypath.substring(0, meta);
            String spec = keypath.substring(meta + METADATA.length());
            int open = spec.indexOf('[');
            arrayIndexing = open >= 0 && spec.endsWith("]");
            arrayIndex = arrayIndexing ? Short.parseShort(spec.substring(open + 1, spec.length() - 1)) : 0;
            specifier = arrayIndexing ? spec.substring(0, open) : spec;
            this.keypath = principal;
        } else {
            metadata = false;
            principal = keypath;
            specifier = "";
            arrayIndexing = false;
            arrayIndex = 0;
            this.keypath = keypath;
        }
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public String getSpecifier() {
        return specifier;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public String getKeypath() {
        return keypath;
    }

    @Override
    public short getArrayIndex() {
        return arrayIndex;
    }

    @Override
    public com.vmware.xsw.settings.Settings getSettings() {
        return settings;
    }

    @Override
    public Value getResult() {
        return result;
    }

    @Override
    public ResultState getResultState() {
        return resultState;
    }

    @Override
    public ValueType getExpectedType() {
        return expectedType;
    }

    @Override
    public String getBaseSchema() {
        return baseSchema;
    }

    @Override
    public boolean hasArrayIndexing() {
        return arrayIndexing;
    }

    @Override
    public boolean hasMetadataIndicator() {
        return metadata;
    }

    @Override
    public boolean hasValue() {
        return hasValue;
    }

    @Override
    public boolean hasError() {
        return resultState == ResultState.ERROR;
    }

    @Override
    public void setResult(Value value) {
        result = value;
        resultState = ResultState.MODIFIED;
    }

    @Override
    public void setUnmodifiedResult() {
        resultState = ResultState.UNMODIFIED;
    }

    @Override
    public void setError(int errorCode, String errorDomain, String errorString) {
        this.errorCode = errorCode;
        this.errorDomain = errorDomain;
        this.errorString = errorString;
        resultState = ResultState.ERROR;
    }

    public com.vmware.xsw.settings.ASMError getError() {
        return hasError() ? new com.vmware.xsw.settings.ASMError(errorCode, errorDomain, errorString) : null;
    }
}
