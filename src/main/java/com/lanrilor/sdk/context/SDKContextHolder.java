/*
 * Holds the single process-wide SDKContext, created on demand by a replaceable factory.
 */
package com.lanrilor.sdk.context;

public class SDKContextHolder
{
    private static volatile SDKContext instance;
    private static SDKContextProvider factory = new SDKContextFactory();

    @Deprecated
    public static synchronized void resetInstance() {
        // The next getInstance creates a fresh context from the current factory.
        instance = null;
    }

    /**
     * Lazily creates the context with double-checked locking; instance is volatile.
     */
    public static SDKContext getInstance() {
        if (instance == null) {
            synchronized (SDKContextHolder.class) {
                if (instance == null)
                    instance = factory.getSdkContext();
            }
        }
        return instance;
    }

    /**
     * Clearing the instance makes the next getInstance build its context from the new factory.
     */
    public static synchronized void setFactory(SDKContextProvider instance) {
        SDKContextHolder.instance = null;
        factory = instance;
    }
}
