/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry): whether a provider answered a request.
 */
package com.vmware.xsw.settings;

public enum ResultState {
    UNMODIFIED,
    MODIFIED,
    ERROR
}
