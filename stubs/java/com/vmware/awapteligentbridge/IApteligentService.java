/*
 * Stand-in for the Apteligent bridge library (outside code, not served by any registry): the
 * crash-reporting SDK's service that takes the analytics credential token.
 */
package com.vmware.awapteligentbridge;

public interface IApteligentService {

    enum StatusCode {
        SUCCESS,
        SERVER_ERROR,
        RESET_PER_TENANT_MODE
    }

    boolean setCredentialToken(String token, StatusCode statusCode);

    void refreshCredentialToken();
}
