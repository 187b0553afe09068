/*
 * Builds an HMAC-signed GET request whose path carries the device uid, set in the constructor
 * along with the header. String.format inserts the uid without escaping, so uid abc gives
 * /deviceservices/awmdmsdk/v1/platform/5/uid/abc/command/unenroll.
 */
package com.lanrilor.login.ui.settings.message;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;

public class UnEnrollConsoleMessage extends HttpGetMessage {
    private static final String UNENROLL_PATH_FORMAT = "/deviceservices/awmdmsdk/v1/platform/5/uid/%s/command/unenroll";
    private final String serverAddress;
    private final String uid;
    public UnEnrollConsoleMessage(String serverAddress, HMACHeader hmacHeader, String uid) {
        super("");
        this.serverAddress = serverAddress;
        this.uid = uid;
        setHMACHeader(hmacHeader);
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress server = ServerAddress.parse(serverAddress, false);
        server.setPath(String.format(UNENROLL_PATH_FORMAT, uid));
        return server;
    }
}
