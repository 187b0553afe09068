package com.lanrilor.sdk.context;

/**
 * Any class that wants to provide an {@link SDKContext} should implement this and return the necessary context.
 */
public interface SDKContextProvider {
    /**
     * Get the sdk context implementation that respective implementations of this interface want to provide.
     */
    SDKContext getSdkContext();
}
