package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public final class UserCancelledException extends Exception
{
	/**
	 * Constructs an instance of <code>UserCancelledException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public UserCancelledException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public UserCancelledException()
	{
	}
}
