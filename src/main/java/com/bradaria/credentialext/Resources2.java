/*
 * Holds a string resource identifier set in a static block, so callers read it at run time rather
 * than inlining it.
 */
package com.bradaria.credentialext;

public final class Resources2 {
    private Resources2() {}
    public static final class Strings {
        private Strings() {}

        public static final int credential_provider_authorities;

        static {
            credential_provider_authorities = 0x7f110260;
        }
    }
}
