/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry): the type of a settings value.
 */
package com.vmware.xsw.settings;

public enum ValueType {
    NIL,
    BOOLEAN,
    INT,
    FLOAT,
    DOUBLE,
    STRING,
    BLOB
}
