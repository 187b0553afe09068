/*
 * Holds resource identifiers for the app_name string and for the network_security_config XML
 * resource, both as compile-time constants that callers inline.
 */
package com.vmware.xsw.settings.providers.m;

public final class Resources2 {
    private Resources2() {}
    public static final class Strings {
        private Strings() {}

        public static final int app_name = 0x7f110086;
    }
    public static final class Xml2 {
        private Xml2() {}

        public static final int network_security_config = 0x7f150004;
    }
}
