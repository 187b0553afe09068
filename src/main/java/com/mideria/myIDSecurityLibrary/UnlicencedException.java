/*
 * Public checked exception whose only constructor passes its message to Exception.
 */
package com.mideria.myIDSecurityLibrary;

public final class UnlicencedException extends Exception {
    public UnlicencedException(String message) {
        super(message);
    }
}
