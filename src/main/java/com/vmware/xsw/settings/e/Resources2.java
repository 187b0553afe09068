/*
 * Holds the app_name string resource identifier as a compile-time constant that is inlined where
 * it is used.
 */
package com.vmware.xsw.settings.e;

public final class Resources2 {
    private Resources2() {}
    public static final class Strings {
        private Strings() {}

        public static final int app_name = 0x7f110086;
    }
}
