package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public class TimedVersionExpiryException extends Exception
{
	/**
	 * Constructs an instance of <code>TimedVersionExpiryException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public TimedVersionExpiryException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public TimedVersionExpiryException()
	{
	}
}
