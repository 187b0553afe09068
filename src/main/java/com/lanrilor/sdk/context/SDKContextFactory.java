package com.lanrilor.sdk.context;

/**
 * Implementation of the {@link SDKContextProvider} interface.
 * This factory creates new {@link SDKContextImpl} instances.
 */
public class SDKContextFactory implements SDKContextProvider
{

    @Override
    public SDKContext getSdkContext()
    {
        return new SDKContextImpl();
    }
}
