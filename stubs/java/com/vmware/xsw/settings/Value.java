/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry): a typed settings value.
 */
package com.vmware.xsw.settings;

import java.util.Arrays;

public final class Value {

    private final ValueType type;
    private final Object data;

    private Value(ValueType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static Value createWithNull() {
        return new Value(ValueType.NIL, null);
    }

    public static Value createWithBool(boolean value) {
        return new Value(ValueType.BOOLEAN, value);
    }

    public static Value createWithInt(int value) {
        return new Value(ValueType.INT, value);
    }

    public static Value createWithFloat(float value) {
        return new Value(ValueType.FLOAT, value);
    }

    public static Value createWithDouble(double value) {
        return new Value(ValueType.DOUBLE, value);
    }

    public static Value createWithString(String value) {
        return value == null ? createWithNull() : new Value(ValueType.STRING, value);
    }

    public static Value createWithBlob(byte[] value) {
        return value == null ? createWithNull() : new Value(ValueType.BLOB, value.clone());
    }

    public ValueType getType() {
        return type;
    }

    public boolean getBoolean() {
        return type == ValueType.BOOLEAN ? (Boolean) data : Boolean.parseBoolean(getString());
    }

    public int getInt() {
        return data instanceof Number ? ((Number) data).intValue() : Integer.parseInt(getString());
    }

    public float getFloat() {
        return data instanceof Number ? ((Number) data).floatValue() : Float.parseFloat(getString());
    }

    public double getDouble() {
        return data instanceof Number ? ((Number) data).doubleValue() : Double.parseDouble(getString());
    }

    public String getString() {
        if (type == ValueType.BLOB) {
            return new String((byte[]) data, java.nio.charset.StandardCharsets.UTF_8);
        }
        return data == null ? "" : String.valueOf(data);
    }

    public byte[] getBlob() {
        return type == ValueType.BLOB ? ((byte[]) data).clone()
                : getString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Value)) {
            return false;
        }
        Value other = (Value) o;
        return type == other.type && (type == ValueType.BLOB
                ? Arrays.equals((byte[]) data, (byte[]) other.data)
                : java.util.Objects.equals(data, other.data));
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + (type == ValueType.BLOB ? Arrays.hashCode((byte[]) data)
                : java.util.Objects.hashCode(data));
    }

    @Override
    public String toString() {
        return type + ":" + getString();
    }
}
