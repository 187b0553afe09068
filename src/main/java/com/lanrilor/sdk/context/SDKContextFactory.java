package com.lanrilor.sdk.context;

/**
 * Implementation of the {@link SDKContextCreator} interface.
 * This factory creates new {@link SDKContextImpl} instances.
 */
public class SDKContextFactory implements SDKContextCreator
{

    @Override
    public SDKContext createContext()
    {
        return new SDKContextImpl();
    }
}
