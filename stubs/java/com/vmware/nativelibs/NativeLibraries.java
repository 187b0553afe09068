/*
 * Stand-in for loading the native libraries the app ships (settings_jni, supercollider,
 * opdatashim, chameleon_jni, crypto.1.0.2), which cannot be had: every native entry point the app
 * calls has a Java replacement under stubs/java, so loading only checks the name is one of those.
 */
package com.vmware.nativelibs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class NativeLibraries {

    private static final Set<String> REPLACED = new HashSet<>(Arrays.asList(
            "settings_jni", "supercollider", "opdatashim", "chameleon_jni", "crypto.1.0.2"));

    private NativeLibraries() {
    }

    public static void load(String name) {
        if (!REPLACED.contains(name)) {
            throw new UnsatisfiedLinkError("no Java replacement for native library " + name);
        }
    }
}
