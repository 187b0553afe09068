package com.lanrilor.net.securechannel;

import com.lanrilor.util.IdentityCredentials;

/**
 * A negotiated secure channel's settings: where enveloped messages go, at which level, and the
 * device identity and server certificate (file paths) they are encrypted with.
 */
public interface SecureChannelManager extends SecureChannelConfiguration
{
    String getSecureChannelUrl();

    SecurityLevel getSecurityLevel();

    IdentityCredentials getIdentity();

    String getServerCert();
}
