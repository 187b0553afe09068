package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public class UserAuthenticationNotSupportedException extends Exception
{
	/**
	 * Constructs an instance of <code>UserAuthenticationNotSupportedException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public UserAuthenticationNotSupportedException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public UserAuthenticationNotSupportedException()
	{
	}
}
