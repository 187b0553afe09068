package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public class UserAuthenticationDeniedByPolicyException extends Exception
{
	/**
	 * Constructs an instance of <code>UserAuthenticationDeniedByPolicyException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public UserAuthenticationDeniedByPolicyException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public UserAuthenticationDeniedByPolicyException()
	{
	}
}
