/*
 * Wraps another SSL socket factory so that every socket it hands out first passes through
 * LegacySocketConfig.apply, which turns on every supported protocol whose name starts with "TLS"
 * for SSL sockets. Cipher suite queries go straight to the wrapped factory unchanged. Each
 * createSocket overload calls the matching overload of the delegate and then applies the
 * configuration to the result, so the protocol choice holds however the caller opens the socket.
 */
package com.lanrilor.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory for old platforms: each socket it makes gets
 * {@link LegacySocketConfig#apply(Socket)}.
 */
public class CompatSocketFactory extends SSLSocketFactory
{
    /**
     * Does all real socket creation; it is not checked for null here, so a null delegate fails on
     * the first call.
     */
    private final SSLSocketFactory delegate;

    public CompatSocketFactory(SSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over the already-connected socket s; autoClose is passed through so closing
        // the result also closes s when it is true.
        return LegacySocketConfig.apply(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // The socket comes back unconnected, with its protocols already set before the caller
        // connects it.
        return LegacySocketConfig.apply(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return LegacySocketConfig.apply(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return LegacySocketConfig.apply(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return LegacySocketConfig.apply(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return LegacySocketConfig.apply(delegate.createSocket(address, port, localAddress, localPort));
    }
}
