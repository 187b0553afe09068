package com.lanrilor.net;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Socket setup for old platforms (API 22 and below), where TLS 1.1 and 1.2 are supported but not
 * enabled by default: enables every supported TLS protocol and leaves SSL 3 off.
 */
public final class LegacySocketConfig
{
    private LegacySocketConfig()
    {
    }

    public static Socket apply(Socket socket)
    {
        if (socket instanceof SSLSocket)
        {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols())
            {
                if (protocol.startsWith("TLS"))
                {
                    protocols.add(protocol);
                }
            }
            if (!protocols.isEmpty())
            {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return socket;
    }
}
