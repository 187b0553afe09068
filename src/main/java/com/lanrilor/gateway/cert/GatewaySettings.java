/*
 * A process-wide static store for gateway connection and enrollment values, filled through setters
 * or loadFromConnection. buildServerAddress turns the stored host, port, SSL flag and gzip flag
 * into a new ServerAddress, so the host must be set before it is called. Username and activation
 * code are read by ClientCertRequestMessage to build its request. All fields start as null or
 * false.
 */
package com.lanrilor.gateway.cert;

import com.lanrilor.core.Preconditions;
import com.lanrilor.net.ServerAddress;

public class GatewaySettings {

	static String host = null;
	static String port = null;
	static String activationCode = null;
	static String deviceId = null;
	static String userId = null;
	static String authenticationGroup = null;
	/**
	 * Decides both the protocol and the default port in buildServerAddress.
	 */
	static boolean sslEnabled = false;
	static boolean gzipEnabled = false;
	static boolean debugEnabled = false;
	static String deviceType=null;
	static String requestingApp=null;
	static String authenticationType=null;
	static String username;

	public static void setDeviceId(String id) {
		deviceId = id;
	}

	public static void setSslEnabled(boolean sslEnabled) {
		GatewaySettings.sslEnabled = sslEnabled;
	}

	/**
	 * Returns defaultPort when s is null or not an integer after trimming. For example, " 8443 "
	 * gives 8443 and "abc" gives defaultPort.
	 */
	private static int parsePort(String s, int defaultPort) {
		int parsedPort = defaultPort;
		if (s != null) {
			try {
				parsedPort = Integer.parseInt(s.trim());
			} catch (NumberFormatException nfe) {
			}
		}
		return parsedPort;
	}

	public static ServerAddress buildServerAddress() {
		ServerAddress ret = new ServerAddress();
		// Throws NullPointerException if the host was never set.
		String host = GatewaySettings.host.trim();
		String protocol = sslEnabled ? "https" : "http";
		// Port defaults to 443 when SSL is enabled, otherwise 80.
		int port = parsePort(GatewaySettings.port, sslEnabled ? 443 : 80);
		ret.setGzipEnabled(gzipEnabled);
		ret.setHost(host);
		ret.setPort(port);
		ret.setProtocol(protocol);
		return ret;
	}

	public static String getUserId() {
		return userId;
	}
	
	public static String getPort() {
        return port;
    }
	
	/**
	 * Returns the configured host.
	 */
	public static String getHost() {
        return host;
    }
	
	public static String getUsername() {
        return username;
    }
	
	public static String getActivationCode() {
        return activationCode;
    }
	
	public static String getAuthenticationGroup() {
        return authenticationGroup;
    }
	
	public static String getDeviceType() {
        return deviceType;
    }
	
	public static String getRequestingApp() {
        return requestingApp;
    }
	
	public static String getAuthenticationType() {
        return authenticationType;
    }

	public static String getDeviceId() {
        return deviceId;
    }
	
	public static boolean isDebugEnabled() {
        return debugEnabled;
    }
	
	public static boolean isGzipEnabled() {
        return gzipEnabled;
    }
	
	public static boolean isSslEnabled() {
        return sslEnabled;
    }

	public static void loadFromConnection(ServerAddress activeSettings) {
		Preconditions.requireNonNull(activeSettings);
		Preconditions.requireNonNull(activeSettings.getHost());

		// The host is trimmed when stored, and buildServerAddress trims it again.
		host = activeSettings.getHost().trim();
		// The port is kept as text, so buildServerAddress parses it back into a number.
		port = String.valueOf(activeSettings.getPort());
		sslEnabled = activeSettings.isSslEnabled();
		// Only the connection fields change; user, activation and authentication values keep their
		// current values.
		gzipEnabled = activeSettings.isGzipEnabled();
	}

	public static void setUserId(String userId) {
		GatewaySettings.userId = userId;
	}

	public static void setHost(String host) {
		GatewaySettings.host = host;
	}

	public static void setPort(String port) {
		GatewaySettings.port = port;
	}

	public static void setAuthenticationGroup(String authenticationGroup) {
		GatewaySettings.authenticationGroup = authenticationGroup;
	}

	public static void setUsername(String username) {
		GatewaySettings.username = username;
	}

	public static void setDebugEnabled(boolean debugEnabled) {
		GatewaySettings.debugEnabled = debugEnabled;
	}

	public static void setActivationCode(String activationCode) {
		GatewaySettings.activationCode = activationCode;
	}

	public static void setGzipEnabled(boolean gzipEnabled) {
		GatewaySettings.gzipEnabled = gzipEnabled;
	}
	
	public static void setDeviceType(String devType) {
		GatewaySettings.deviceType = devType;
	}
	
	public static void setRequestingApp(String reqApp) {
		GatewaySettings.requestingApp = reqApp;
	}

	public static void setAuthenticationType(String authType) {
		GatewaySettings.authenticationType = authType;
	}

}
