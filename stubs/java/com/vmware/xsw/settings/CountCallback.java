/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry): callback of an asynchronous settings request.
 */
package com.vmware.xsw.settings;

public interface CountCallback {

    void onCountComplete(String keypath, int value, ASMError error);
}
