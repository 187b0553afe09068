package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SocketFactory which enables TLS versions 1.0, 1.1 and 1.2
 * (only 1.0 before API level 16) on every socket it creates.
 */
public class TlsSocketFactory extends SSLSocketFactory {

	private static final String[] modernProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
	private static final String[] legacyProtocols = new String[]{"TLSv1"};
	
	private static String[] cachedProtocols;
	
	private SSLSocketFactory delegate;

    public TlsSocketFactory(Context applicationContext)
    {
   		delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }
	
	/**
	 * Returns the configured protocols if any were set, otherwise
	 * the defaults for this API level.
	 * @return set of default protocols to use
	 */
	public static String[] getEnabledProtocols()
	{
		if(cachedProtocols != null && cachedProtocols.length > 0) {
			return cachedProtocols;
		} else
		{
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				return legacyProtocols;
			} else {
				return modernProtocols;
			}
		}
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
		//FIXME : sort out cipher suites to simply havea short list of supported ones				
		return null;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		//FIXME : sort out cipher suites to simply havea short list of supported ones			
		return null;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		SSLSocket result=(SSLSocket) delegate.createSocket(s, host, port, autoClose);
	    result.setEnabledProtocols(getEnabledProtocols());
	    return result;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		SSLSocket result= (SSLSocket)delegate.createSocket(host, port);
		result.setEnabledProtocols(getEnabledProtocols());
	    return result;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		SSLSocket result=(SSLSocket)delegate.createSocket(host, port);
		result.setEnabledProtocols(getEnabledProtocols());
	    return result;		
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {	
		SSLSocket result= (SSLSocket)delegate.createSocket(host, port, localHost, localPort);
		result.setEnabledProtocols(getEnabledProtocols());
	    return result;
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		SSLSocket result=(SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
		result.setEnabledProtocols(getEnabledProtocols());
	    return result;								
	}

	@Override
	public Socket createSocket() throws IOException {
		SSLSocket result=(SSLSocket) delegate.createSocket();
		result.setEnabledProtocols(getEnabledProtocols());
	    return result;			
	}		
}
