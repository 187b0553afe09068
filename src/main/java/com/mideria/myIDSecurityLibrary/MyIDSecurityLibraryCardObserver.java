package com.mideria.myIDSecurityLibrary;

/**
 * Hears when a smart card comes into or goes out of the reader the library uses.
 */
public interface MyIDSecurityLibraryCardObserver {
    void cardPresent();

    void cardNotPresent();
}
