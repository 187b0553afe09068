package secure.channel.session;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureChannelSetup;
import com.lanrilor.net.securechannel.SecurityLevel;

import app.channel.config.SecureChannelSessionConfig;

public class SecureChannelFactory {

    private SecureChannelFactory() {
        // static methods only
    }

    /**
     * Both methods are synchronized on the class, so a build never reads the config's session
     * fields while a connect is still writing them.
     */
    public static synchronized SecureChannel buildChannel(Context context, SecureChannelSessionConfig sessionConfig) {
        SecureChannel secureChannel = null;

        String serviceID = sessionConfig.getServiceId();
        // A stored session is reused only when a service id exists and it was set up against the
        // server the config points at now; the URL match ignores case.
        if (serviceID != null && serviceID.length() > 0
                && sessionConfig.getChannelServerUrl().equalsIgnoreCase(sessionConfig.getServerUrl())) {//Build Object
            secureChannel = new SecureChannel(sessionConfig.getHostUrl(), sessionConfig.getGroupId(), LanriLorDevice.getAwDeviceUid(context),
                    null, null, serviceID, sessionConfig.getSecurityLevel(), sessionConfig.getSessionKey(), sessionConfig.getSessionParams());
        } else {
            // No reusable session for the current server => start new session.
            secureChannel = new SecureChannel();
        }
        return secureChannel;
    }

    public static synchronized SecureChannel connectChannel(Context context, SecureChannelSessionConfig sessionConfig) {

        // The level is reset before the handshake, so a failed setup leaves the config at NONE
        // instead of the old session's level.
        sessionConfig.setSecurityLevel(SecurityLevel.NONE);
        String persName = sessionConfig.getSettings().getPersonalizationName();

        SecureChannel sc = SecureChannelSetup.setUpSecureChannel(sessionConfig.getHostUrl(),
                sessionConfig.getGroupId(),
                LanriLorDevice.getAwDeviceUid(context),
                persName,
                context.getAssets(),
                context);

        // Session fields are copied into the config only on success, which is what lets
        // buildChannel reuse them later.
        if (sc.isValid()) {

            sessionConfig.setChannelServerUrl(sessionConfig.getServerUrl());
            sessionConfig.setServiceId(sc.getSecureChannelUrl());
            sessionConfig.setSecurityLevel(sc.getSecurityLevel());
            sessionConfig.setSessionKey(sc.getIdentityCredentials());
            sessionConfig.setSessionParams(sc.getServerCertificatePath());
        }
        return sc;
    }
}
