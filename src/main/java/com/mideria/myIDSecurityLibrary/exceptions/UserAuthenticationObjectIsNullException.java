package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public class UserAuthenticationObjectIsNullException extends Exception
{
	/**
	 * Constructs an instance of <code>UserAuthenticationObjectIsNullException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public UserAuthenticationObjectIsNullException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public UserAuthenticationObjectIsNullException()
	{
	}
}
