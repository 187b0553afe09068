/*
 * Wraps an SSLSocketFactory taken from a TLS SSLContext and limits every socket it creates to
 * TLSv1.2 and TLSv1.3. Each createSocket overload delegates to that factory and passes the new
 * socket through requireSecureTls, while cipher suite queries return the delegate's lists
 * unchanged.
 */
package com.vmware.chameleon.http

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * An [SSLSocketFactory] that enforces secure TLS protocol versions by filtering out any
 * disallowed TLS protocol versions from the underlying (SSLContext instance) SSLSocketFactory
 * delegate.
 */
class SecureTlsSocketFactory(private val trustManager: X509TrustManager?) : javax.net.ssl.SSLSocketFactory() {
    /**
     * A null trust manager passes null to init, which selects the platform's default trust
     * managers; otherwise the given manager alone decides server trust.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        if (trustManager != null) {
            init(null, arrayOf(trustManager), null)
        } else init(null, null, null)
    }.socketFactory


    private fun requireSecureTls(socket: Socket): Socket {
        // Sockets that are not SSLSockets are returned unchanged.
        if (socket is SSLSocket) {
            // The intersection keeps the order of the supported list; if the platform supports
            // neither version, the enabled list is empty and no handshake can succeed.
            socket.enabledProtocols = socket.supportedProtocols.toList()
                                           .intersect(listOf("TLSv1.2", "TLSv1.3"))
                                           .toTypedArray()
        }
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        // Layers TLS over the already connected socket s; with autoClose true, closing the TLS
        // socket also closes s.
        return requireSecureTls(delegate.createSocket(s, host, port, autoClose))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int): Socket {
        return requireSecureTls(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return requireSecureTls(delegate.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress?, port: Int): Socket {
        return requireSecureTls(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return requireSecureTls(delegate.createSocket(address, port, localAddress, localPort))
    }
}
