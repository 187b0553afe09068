/*
 * Creates SecureChannel objects and keeps session state in a CryptoEngine. connectChannel runs the
 * full setup and, on success, copies the server URL, service id, security level, key and
 * certificate path into the engine. buildChannel later rebuilds a channel from those stored
 * fields, or returns an empty one when none fit. Both methods lock on the class, so they never
 * interleave.
 */
package secure.channel.session;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureChannelSetup;
import com.lanrilor.net.securechannel.SecurityLevel;

import app.channel.config.CryptoEngine;

public class SecureChannelFactory {

    private SecureChannelFactory() {
        // static methods only
    }

    public static synchronized SecureChannel buildChannel(Context context, CryptoEngine cryptoEngine) {
        SecureChannel secureChannel = null;

        String serviceID = cryptoEngine.getServiceId();
        // A stored session is reused only if a service id exists and it was set up against the
        // current server URL, compared ignoring case. Example: a channel set up for server A while
        // the engine now points to server B yields a fresh SecureChannel.
        if (serviceID != null && serviceID.length() > 0
                && cryptoEngine.getChannelServerUrl().equalsIgnoreCase(cryptoEngine.getServerUrl())) {//Build Object
            secureChannel = new SecureChannel(cryptoEngine.getHostUrl(), cryptoEngine.getGroupId(), LanriLorDevice.getAwDeviceUid(context),
                    null, null, serviceID, cryptoEngine.getSecurityLevel(), cryptoEngine.getSessionKey(), cryptoEngine.getSessionParams());
        } else {
            // No reusable session for the current server => start new session.
            secureChannel = new SecureChannel();
        }
        return secureChannel;
    }

    public static synchronized SecureChannel connectChannel(Context context, CryptoEngine cryptoEngine) {

        // The level is reset to NONE first. If setup fails it stays NONE, while the other stored
        // session fields keep their earlier values.
        cryptoEngine.setSecurityLevel(SecurityLevel.NONE);
        String persName = cryptoEngine.getSettings().getPersonalizationName();

        SecureChannel sc = SecureChannelSetup.setUpSecureChannel(cryptoEngine.getHostUrl(),
                cryptoEngine.getGroupId(),
                LanriLorDevice.getAwDeviceUid(context),
                persName,
                context.getAssets(),
                context);

        if (sc.isValid()) {

            // Records the server URL that buildChannel compares against, so this session can be
            // reused only while the server stays the same.
            cryptoEngine.setChannelServerUrl(cryptoEngine.getServerUrl());
            cryptoEngine.setServiceId(sc.getSecureChannelUrl());
            cryptoEngine.setSecurityLevel(sc.getSecurityLevel());
            cryptoEngine.setSessionKey(sc.getIdentityCredentials());
            cryptoEngine.setSessionParams(sc.getServerCertificatePath());
        }
        return sc;
    }
}
