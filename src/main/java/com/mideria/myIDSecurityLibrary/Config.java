/*
 * Holds one compile-time flag, FORCE_IMPORT_TO_OLD_KEY_CHAIN, set to false.
 */
package com.mideria.myIDSecurityLibrary;

class Config {
    public static final boolean FORCE_IMPORT_TO_OLD_KEY_CHAIN = false;
}
