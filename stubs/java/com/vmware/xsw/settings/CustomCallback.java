/*
 * Stand-in for the settings_jni native library (the settings system's Java binding, not served by
 * any registry): callback of an asynchronous settings request.
 */
package com.vmware.xsw.settings;

public interface CustomCallback {

    void onCustomComplete(String keypath, Value value, ASMError error);
}
