package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public final class PinNotSetException extends Exception
{
	/**
	 * Constructs an instance of <code>PinNotSetException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public PinNotSetException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public PinNotSetException()
	{
	}
}
