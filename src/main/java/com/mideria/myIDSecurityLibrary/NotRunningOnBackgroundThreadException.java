/*
 * Checked exception thrown when a blocking library call is made on the main thread.
 */
package com.mideria.myIDSecurityLibrary;

@SuppressWarnings("unused")
public final class NotRunningOnBackgroundThreadException extends Exception
{
    public NotRunningOnBackgroundThreadException () {}

    public NotRunningOnBackgroundThreadException(String msg)
    {
        super(msg);
    }
}
