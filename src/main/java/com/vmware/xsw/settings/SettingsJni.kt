/*
 * Loads the settings_jni native library through NativeLibraries from a static method.
 */
package com.vmware.xsw.settings

import com.vmware.nativelibs.NativeLibraries
import kotlin.jvm.JvmStatic

public class SettingsJni {
    public companion object {

        @JvmStatic
        public fun load() {
            NativeLibraries.load("settings_jni")
        }
    }
}
