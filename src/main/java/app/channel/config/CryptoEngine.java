package app.channel.config;

import com.lanrilor.net.securechannel.SecurityLevel;
import com.lanrilor.util.IdentityCredentials;

/**
 * Holds the secure-channel session an app keeps with the console, as
 * secure.channel.session.SecureChannelFactory reads and stores it: the server it was set up
 * against, its service id, security level and the session's identity and server certificate.
 */
public interface CryptoEngine {

    String getServerUrl();

    String getHostUrl();

    String getGroupId();

    ChannelSettings getSettings();

    String getServiceId();

    void setServiceId(String serviceId);

    /** The server URL the stored session was set up against. */
    String getChannelServerUrl();

    void setChannelServerUrl(String serverUrl);

    SecurityLevel getSecurityLevel();

    void setSecurityLevel(SecurityLevel securityLevel);

    /** The session's client identity (certificate and private key paths). */
    IdentityCredentials getSessionKey();

    void setSessionKey(IdentityCredentials identity);

    /** The session's server certificate. */
    String getSessionParams();

    void setSessionParams(String serverCert);

    /** The settings a new channel is set up with. */
    interface ChannelSettings {
        String getPersonalizationName();
    }
}
