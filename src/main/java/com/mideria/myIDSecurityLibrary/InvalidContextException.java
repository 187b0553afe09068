/*
 * Checked exception for an invalid context, with or without a message.
 */
package com.mideria.myIDSecurityLibrary;

@SuppressWarnings("serial")
public final class InvalidContextException extends Exception {
	public InvalidContextException() {
	}

	public InvalidContextException(String message) {
		super(message);
	}
}
