package com.mideria.myIDSecurityLibrary.exceptions;

/**
 * Checked exception carrying an optional detail message; no other state.
 */
@SuppressWarnings("unused")
public class BiometricEncryptedKeyNotSetException extends Exception
{
	/**
	 * Constructs an instance of <code>BiometricEncryptedKeyNotSetException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public BiometricEncryptedKeyNotSetException(String msg)
	{
		super(msg);
	}

	/**
	 * Exception constructor
	 */
	public BiometricEncryptedKeyNotSetException()
	{
	}
}
