package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public final class PinLockedException extends Exception
{
	/**
	 * Constructs an instance of <code>PinLockedException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public PinLockedException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public PinLockedException()
	{
	}
}
