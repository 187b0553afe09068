package com.lanrilor.net;

import java.net.Proxy;

/**
 * The proxy the messages are sent through. None is configured by default, and the platform's
 * proxy selector then decides (openConnection without a proxy).
 */
public final class ProxyConfig
{
    private static volatile Proxy configuredProxy;

    private ProxyConfig()
    {
    }

    public static Proxy getConfiguredProxy()
    {
        return configuredProxy;
    }

    public static void setConfiguredProxy(Proxy proxy)
    {
        configuredProxy = proxy;
    }

    /** A direct or absent proxy gives null, so the connection is opened without one. */
    public static Proxy resolveProxy(Proxy proxy)
    {
        if (proxy == null || proxy.type() == Proxy.Type.DIRECT)
        {
            return null;
        }
        return proxy;
    }
}
