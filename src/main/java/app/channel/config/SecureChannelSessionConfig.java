package app.channel.config;

import com.lanrilor.net.securechannel.SecurityLevel;
import com.lanrilor.util.IdentityCredentials;

/**
 * The secure-channel session an app keeps between beacons (the server it was set up against, the
 * channel URL as service id, the level, the device identity as session key and the server
 * certificate as session parameters) and the server details a new session is set up with.
 */
public interface SecureChannelSessionConfig {

    String getServiceId();

    void setServiceId(String serviceId);

    String getChannelServerUrl();

    void setChannelServerUrl(String channelServerUrl);

    SecurityLevel getSecurityLevel();

    void setSecurityLevel(SecurityLevel securityLevel);

    IdentityCredentials getSessionKey();

    void setSessionKey(IdentityCredentials sessionKey);

    String getSessionParams();

    void setSessionParams(String sessionParams);

    String getServerUrl();

    String getHostUrl();

    String getGroupId();

    Settings getSettings();

    /**
     * The app settings the channel set-up reads.
     */
    interface Settings {
        String getPersonalizationName();
    }
}
