/*
 * Wraps each SSL socket made by a delegate factory so that a listener learns the remote address
 * and port just before a TLS handshake starts. Each createSocket overload asks the delegate for a
 * socket, casts it to SSLSocket and wraps it in PinnedSSLSocket. That wrapper forwards each method
 * it overrides to the wrapped socket. The one exception is startHandshake, which first invokes the
 * listener. On API 22 and below, each wrapped socket also gets legacy configuration when the
 * wrapper is built. The factory's cipher suite queries go straight to the delegate factory.
 */
package com.lanrilor.certpinning;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.lanrilor.net.LegacySocketConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PinnedSocketFactory extends SSLSocketFactory {

    /**
     * Receives the remote address and port of a socket about to handshake. It runs synchronously
     * on whichever thread calls startHandshake.
     */
    public interface ConnectListener {
        void onConnect(InetAddress inetAddress, int port);
    }

    /**
     * Source of the real sockets. Each socket it returns must be an SSLSocket, or the cast in
     * createSocket throws ClassCastException.
     */
    @NonNull
    private final SSLSocketFactory delegateFactory;

    /**
     * The same listener instance is handed to every wrapper this factory creates.
     */
    @NonNull
    private final ConnectListener connectListener;

    @VisibleForTesting
    static class PinnedSSLSocket extends SSLSocket {

        private static final String TAG = "ExtendedSSLSocket";

        @NonNull
        private final SSLSocket delegate;

        @NonNull
        private final ConnectListener connectListener;

        /**
         * Legacy configuration is applied to the socket passed in, before it is stored. That same
         * object then receives every forwarded call, so the configuration covers all later use.
         */
        PinnedSSLSocket(@NonNull SSLSocket socket, @NonNull ConnectListener connectListener) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // extra socket setup on API 22 and below
                LegacySocketConfig.apply(socket);
            }
            this.delegate = socket;
            this.connectListener = connectListener;
        }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            // Listeners are registered on the delegate, so they fire for the delegate's handshake
            // whether or not it was started through this wrapper.
            this.delegate.addHandshakeCompletedListener(listener);
        }

        @Override
        public void bind(SocketAddress localAddr) throws IOException {
            this.delegate.bind(localAddr);
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper closes only the delegate. That is the only connection in play,
            // since the wrapper's base socket is never opened.
            this.delegate.close();
        }

        @Override
        public void connect(SocketAddress remoteAddr) throws IOException {
            // Connection goes through the delegate, which is why address and port queries must
            // also be forwarded.
            this.delegate.connect(remoteAddr);
        }

        @Override
        public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
            this.delegate.connect(remoteAddr, timeout);
        }

        @Override
        public SocketChannel getChannel() {
            return this.delegate.getChannel();
        }

        @Override
        public boolean getEnableSessionCreation() {
            return this.delegate.getEnableSessionCreation();
        }

        @Override
        public String[] getEnabledCipherSuites() {
            return this.delegate.getEnabledCipherSuites();
        }

        @Override
        public String[] getEnabledProtocols() {
            return this.delegate.getEnabledProtocols();
        }

        /**
         * Annotated for API 24 (N) so lint accepts forwarding to the delegate's
         * getHandshakeSession.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public SSLSession getHandshakeSession() {
            return this.delegate.getHandshakeSession();
        }

        @Override
        public InetAddress getInetAddress() {
            // Also read by startHandshake for the listener. Like any Socket, it returns null while
            // the delegate is unconnected.
            return this.delegate.getInetAddress();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Streams come straight from the delegate, so reads and writes bypass the wrapper. If
            // the delegate starts a handshake implicitly on first I/O, that handshake does not
            // pass through this class's startHandshake, and the listener is not called.
            return this.delegate.getInputStream();
        }

        @Override
        public boolean getKeepAlive() throws SocketException {
            return this.delegate.getKeepAlive();
        }

        @Override
        public InetAddress getLocalAddress() {
            return this.delegate.getLocalAddress();
        }

        @Override
        public int getLocalPort() {
            return this.delegate.getLocalPort();
        }

        @Override
        public SocketAddress getLocalSocketAddress() {
            return this.delegate.getLocalSocketAddress();
        }

        @Override
        public boolean getNeedClientAuth() {
            return this.delegate.getNeedClientAuth();
        }

        @Override
        public boolean getOOBInline() throws SocketException {
            return this.delegate.getOOBInline();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return this.delegate.getOutputStream();
        }

        @Override
        public int getPort() {
            // Forwarded because startHandshake reports this value. It is 0 while the delegate is
            // unconnected.
            return this.delegate.getPort();
        }

        @Override
        public int getReceiveBufferSize() throws SocketException {
            return this.delegate.getReceiveBufferSize();
        }

        @Override
        public SocketAddress getRemoteSocketAddress() {
            return this.delegate.getRemoteSocketAddress();
        }

        @Override
        public boolean getReuseAddress() throws SocketException {
            return this.delegate.getReuseAddress();
        }

        @Override
        public SSLParameters getSSLParameters() {
            return this.delegate.getSSLParameters();
        }

        @Override
        public int getSendBufferSize() throws SocketException {
            return this.delegate.getSendBufferSize();
        }

        @Override
        public SSLSession getSession() {
            // Per the SSLSocket contract, getSession on the delegate may itself start the
            // handshake if none has happened. It does so without the listener being called.
            return this.delegate.getSession();
        }

        @Override
        public int getSoLinger() throws SocketException {
            return this.delegate.getSoLinger();
        }

        @Override
        public int getSoTimeout() throws SocketException {
            return this.delegate.getSoTimeout();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        @Override
        public String[] getSupportedProtocols() {
            return this.delegate.getSupportedProtocols();
        }

        @Override
        public boolean getTcpNoDelay() throws SocketException {
            return this.delegate.getTcpNoDelay();
        }

        @Override
        public int getTrafficClass() throws SocketException {
            return this.delegate.getTrafficClass();
        }

        @Override
        public boolean getUseClientMode() {
            return this.delegate.getUseClientMode();
        }

        @Override
        public boolean getWantClientAuth() {
            return this.delegate.getWantClientAuth();
        }

        @Override
        public boolean isBound() {
            return this.delegate.isBound();
        }

        @Override
        public boolean isClosed() {
            return this.delegate.isClosed();
        }

        @Override
        public boolean isConnected() {
            return this.delegate.isConnected();
        }

        @Override
        public boolean isInputShutdown() {
            return this.delegate.isInputShutdown();
        }

        @Override
        public boolean isOutputShutdown() {
            return this.delegate.isOutputShutdown();
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            this.delegate.removeHandshakeCompletedListener(listener);
        }

        @Override
        public void sendUrgentData(int value) throws IOException {
            this.delegate.sendUrgentData(value);
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
            this.delegate.setEnableSessionCreation(flag);
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
            this.delegate.setEnabledCipherSuites(suites);
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
            this.delegate.setEnabledProtocols(protocols);
        }

        @Override
        public void setKeepAlive(boolean keepAlive) throws SocketException {
            this.delegate.setKeepAlive(keepAlive);
        }

        @Override
        public void setNeedClientAuth(boolean need) {
            this.delegate.setNeedClientAuth(need);
        }

        @Override
        public void setOOBInline(boolean oobinline) throws SocketException {
            this.delegate.setOOBInline(oobinline);
        }

        @Override
        public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
            this.delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
        }

        @Override
        public void setReceiveBufferSize(int size) throws SocketException {
            this.delegate.setReceiveBufferSize(size);
        }

        @Override
        public void setReuseAddress(boolean reuse) throws SocketException {
            this.delegate.setReuseAddress(reuse);
        }

        @Override
        public void setSSLParameters(SSLParameters p) {
            this.delegate.setSSLParameters(p);
        }

        @Override
        public void setSendBufferSize(int size) throws SocketException {
            this.delegate.setSendBufferSize(size);
        }

        @Override
        public void setSoLinger(boolean on, int timeout) throws SocketException {
            this.delegate.setSoLinger(on, timeout);
        }

        @Override
        public void setSoTimeout(int timeout) throws SocketException {
            this.delegate.setSoTimeout(timeout);
        }

        @Override
        public void setTcpNoDelay(boolean on) throws SocketException {
            this.delegate.setTcpNoDelay(on);
        }

        @Override
        public void setTrafficClass(int value) throws SocketException {
            this.delegate.setTrafficClass(value);
        }

        @Override
        public void setUseClientMode(boolean mode) {
            // Must be set on the delegate before its handshake, since client or server mode cannot
            // change afterwards.
            this.delegate.setUseClientMode(mode);
        }

        @Override
        public void setWantClientAuth(boolean want) {
            this.delegate.setWantClientAuth(want);
        }

        @Override
        public void shutdownInput() throws IOException {
            this.delegate.shutdownInput();
        }

        @Override
        public void shutdownOutput() throws IOException {
            this.delegate.shutdownOutput();
        }

        @Override
        public void startHandshake() throws IOException {
            // The listener runs before the handshake begins, using the delegate's current peer
            // address and port. On an unconnected socket it receives null and 0. If the listener
            // throws, the exception propagates and the handshake is never started.
            this.connectListener.onConnect(this.delegate.getInetAddress(), this.delegate.getPort());
            this.delegate.startHandshake();
        }

        @Override
        public String toString() {
            // Log output shows the real socket's description rather than the wrapper's.
            return this.delegate.toString();
        }
    }

    public PinnedSocketFactory(@NonNull SSLSocketFactory delegate, @NonNull ConnectListener connectListener) {
        this.delegateFactory = delegate;
        this.connectListener = connectListener;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected variant: the caller later connects through the wrapper's connect, which
        // forwards to the delegate.
        return new PinnedSSLSocket((SSLSocket) this.delegateFactory.createSocket(), connectListener);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // The delegate connects to host and port here, so the listener later sees the resolved
        // address.
        return new PinnedSSLSocket((SSLSocket) this.delegateFactory.createSocket(host, port), connectListener);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return new PinnedSSLSocket((SSLSocket) this.delegateFactory.createSocket(host, port, localHost, localPort), connectListener);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new PinnedSSLSocket((SSLSocket) this.delegateFactory.createSocket(host, port), connectListener);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return new PinnedSSLSocket((SSLSocket) this.delegateFactory.createSocket(host, port, localHost, localPort), connectListener);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s. autoClose is passed through, so it governs
        // whether closing the delegate also closes s.
        return new PinnedSSLSocket((SSLSocket) this.delegateFactory.createSocket(s, host, port, autoClose), connectListener);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The factory's defaults come straight from the delegate and do not reflect the legacy
        // per-socket configuration.
        return this.delegateFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegateFactory.getSupportedCipherSuites();
    }

}
