package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public final class DataNotSignedException extends Exception
{
	/**
	 * Constructs an instance of <code>DataNotSignedException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public DataNotSignedException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public DataNotSignedException()
	{
	}
}
