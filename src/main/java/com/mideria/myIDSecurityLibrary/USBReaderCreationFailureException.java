/*
 * Checked exception with only a default constructor and no message.
 */
package com.mideria.myIDSecurityLibrary;

final class USBReaderCreationFailureException extends Exception {
    private static final long serialVersionUID = -7361052512744795243L;
}
