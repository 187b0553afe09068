/*
 * Builds the SDK's secure channel and persists its settings in the console SharedPreferences from
 * SDKContextHolder. getSecureChannel rebuilds a channel from the stored URL, security level,
 * identity paths and server cert when the host has not changed since they were stored. Otherwise
 * it asks SecureChannelSetup for a new channel through createSecureChannel and stores that
 * channel's settings. Certificate paths are read back through resolveCertPath, which can redirect
 * them into the app's files directory when a Context is given. The server cert path is also held
 * in a static field shared by all instances, so after saveServerCert every instance's load returns
 * the saved value.
 */
package com.lanrilor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.Preconditions;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecureChannel;
import com.lanrilor.net.securechannel.SecureChannelSetup;
import com.lanrilor.net.securechannel.SecurityLevel;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.koin.java.KoinJavaComponent;

public class SecureChannelConfig
{
    private static final String CONFIG_TAG = "v0";

    /**
     * Shared by all instances. It is set only by saveServerCert or by a server cert load that had
     * a Context, and later loads then return it without reading preferences again.
     */
    private static String cachedServerCert;

    /**
     * Injected through Koin. Only createHmacHeader reads it, to get the HMAC key.
     */
    private SDKDataModel sdkDataModel = KoinJavaComponent.get(SDKDataModel.class);

    /**
     * Load the locally cached identity certificate and private key.
     * WARNING: May be low to read from disk.
     * @param context - may be null if it can be guaranteed the file paths cached by
     *                  the sdk are valid and exist
     */
    private IdentityCredentials loadIdentity(Context context)
    {
        SharedPreferences sdkPrefs = SDKContextHolder.getInstance().getConsolePreferences();
        IdentityCredentials cachedCertificates = null;

        String identityCert = sdkPrefs.getString("identity_cert", null);
        String identityPrivateKey = sdkPrefs.getString("identity_pk", null);
        // Both entries must be stored. If either one is missing, the result is null rather than a
        // partial credential.
        if(identityCert != null && identityPrivateKey != null)
        {
            identityCert = resolveCertPath(context, identityCert);
            identityPrivateKey = resolveCertPath(context, identityPrivateKey);
            cachedCertificates = new IdentityCredentials(identityCert, identityPrivateKey);
        }

        return cachedCertificates;
    }

    /**
     * Load the locally cached server certificate.
     * WARNING: May be low to read from disk.
     * @param context - may be null if it can be guaranteed the file paths cached by
     *                  the sdk are valid and exist
     */
    private String loadServerCert(Context context)
    {
        if(cachedServerCert == null)
        {
            SharedPreferences sdkPrefs = SDKContextHolder.getInstance().getConsolePreferences();
            // A missing "server_cert" entry gives a null path, which resolveCertPath returns
            // unchanged, so null is cached when a Context is present.
            String path = resolveCertPath(context, sdkPrefs.getString("server_cert", null));
            // Without a context the path is not resolved, so it is returned but not cached.
            if(context == null)
            {
                return path;
            }
            cachedServerCert = path;
        }

        return cachedServerCert;
    }

    /**
     * Gets the file path for the cert, falling back to the app's files directory.
     *
     * @param context
     *         the current context
     * @param aPath
     *         the original certificate path
     * @return path to same certificate at a new location if the certificate exists
     */
    private String resolveCertPath(Context context, String aPath)
    {
        String path = aPath;
        if(context != null && !TextUtils.isEmpty(aPath))
        {
            File origCert = new File(aPath);
            // The fallback is used only when the original file is missing. For example, a stored
            // "/old/dir/server.pem" that no longer exists resolves to server.pem in the files
            // directory when that file exists; otherwise the stored path is returned as is.
            if(!origCert.exists())
            {
                File fallbackCertDir = new File(context.getFilesDir(), origCert.getName());
                if(fallbackCertDir.exists())
                {
                    path = fallbackCertDir.getAbsolutePath();
                }
            }
        }

        return path;
    }

    public ServerAddress getHostInfo()
    {
        ServerAddress serverAddress = new ServerAddress();
        String hostWithProtocol = getHost().toLowerCase(Locale.ENGLISH);
        if(!hostWithProtocol.startsWith("http") && !hostWithProtocol.startsWith("https"))
        {
            hostWithProtocol = "https://" + hostWithProtocol;
        }
        try
        {
            URL url = new URL(hostWithProtocol);
            serverAddress.setHost(url.getHost());
            serverAddress.setPort(url.getPort());
            serverAddress.setProtocol(url.getProtocol());
        }
        catch(MalformedURLException me)
        {
            // The whole lowercased string becomes the host, https and port 443 are assumed, and
            // the malformed flag lets callers tell this case apart.
            serverAddress.setHost(hostWithProtocol);
            serverAddress.setMalformedUrl(true);
            serverAddress.setPort(443);
            serverAddress.setProtocol("https");
        }
        return serverAddress;
    }

    public SecureChannel getSecureChannel(Context context)
    {
        // Locks on the class rather than the instance, so callers across all instances are
        // serialized, since they share the same preferences and the static cert cache.
        synchronized(SecureChannelConfig.class)
        {
            SecureChannel secureChannel = null;
            SharedPreferences sdkContext = SDKContextHolder.getInstance().getConsolePreferences();
            String currentServerURL = sdkContext.getString("host", "");
            String secureChannelUrl = sdkContext.getString("secure_channel_url", "");
            String prevServerURL = sdkContext.getString("prevServerURL", "");
            boolean channelCached = false;

            // Stored settings are reused only when a channel URL is stored, the host matches
            // (ignoring case) the one recorded when the URL was stored, and a server cert path is
            // stored.
            if (!TextUtils.isEmpty(secureChannelUrl) && prevServerURL.equalsIgnoreCase(currentServerURL)
                    && !TextUtils.isEmpty(getServerCert()))
            {

                String appPackage = context.getPackageName();
                String deviceId = LanriLorDevice.getAwDeviceUid(context);
                secureChannel = new SecureChannel(getUserAgent(), appPackage, deviceId,
                        "", "",
                        secureChannelUrl,
                        SecurityLevel.fromValue(sdkContext.getInt("security_level", 0)),
                        loadIdentity(context),
                        loadServerCert(context));
                // Marks the channel as built from stored values, so the block below does not write
                // them back again.
                channelCached = true;
            }
            else
            {
                secureChannel = createSecureChannel(context);
            }

            // Only a newly set up and valid channel is persisted. An invalid one leaves the stored
            // values untouched, so the next call goes through setup again.
            if (secureChannel.isValid() && !channelCached)
            {
                SharedPreferences.Editor editor = sdkContext.edit();
                editor.putString("prevServerURL", currentServerURL);

                editor.putString("secure_channel_url", secureChannel.getSecureChannelUrl());
                // The chained commit applies all three puts made on this editor, including
                // prevServerURL.
                editor.putInt("security_level", SecurityLevel.toValue(secureChannel.getSecurityLevel()))
                        .commit();
                saveIdentity(secureChannel.getIdentity());
                // saveServerCert also fills the static cache, so later loads return this cert path
                // directly.
                saveServerCert(secureChannel.getServerCert());
                secureChannel.setVersion("9");
            }

            return secureChannel;
        }
    }

    public SecureChannel createSecureChannel(Context context)
    {
        SharedPreferences prefs = SDKContextHolder.getInstance().getConsolePreferences();
        // This path defaults the user agent to "Login", while the stored-settings path above uses
        // getUserAgent, which defaults to "".
        String userAgent = prefs.getString("userAgent", "Login");
        String appPackage = context.getPackageName();
        String deviceId = LanriLorDevice.getAwDeviceUid(context);
        final ServerAddress serverAddress = getHostInfo();
        return SecureChannelSetup.setUpSecureChannel(userAgent,
                appPackage,
                deviceId,
                serverAddress.getServerUrl(),
                context.getAssets(),
                context);
    }

    public void clearSecureChannelUrl()
    {
        SharedPreferences sdkContext = SDKContextHolder.getInstance().getConsolePreferences();

        SharedPreferences.Editor editor = sdkContext.edit();
        // With the URL emptied, the next getSecureChannel fails its reuse check and sets up a new
        // channel.
        editor.putString("secure_channel_url", "");
        editor.putInt("security_level", SecurityLevel.toValue(SecurityLevel.UNKNOWN));

        editor.commit();
    }


    /** Creates an HMAC header keyed with the key held by the SDK data model. */
    @Deprecated
    public @Nullable HMACHeader createHmacHeader(Context context)
    {
        SharedPreferences sdkContext = SDKContextHolder.getInstance().getConsolePreferences();
        byte[] key = sdkDataModel.getHmacToken();
        return new HMACHeader(key, context.getApplicationContext().getPackageName(),
                LanriLorDevice.getAwDeviceUid(context));
    }

    public IdentityCredentials getIdentity()
    {
        // With a null context, the stored paths are returned without the files-directory fallback.
        return loadIdentity(null);
    }

    public String getServerCert()
    {
        // Reads the stored path without a context and leaves the cache unset, so a later load
        // with a context can still resolve it.
        return loadServerCert(null);
    }

    //CHECKSTYLE OFF: JavadocMethod
    public @Nullable String getHost()
    {
        SharedPreferences sdkContext = SDKContextHolder.getInstance().getConsolePreferences();
        return sdkContext.getString("host", "");
    }

    public @Nullable String getUserAgent()
    {
        SharedPreferences sdkContext = SDKContextHolder.getInstance().getConsolePreferences();
        return sdkContext.getString("userAgent", "");
    }

    public void saveIdentity(IdentityCredentials credentials)
    {
        Preconditions.requireNonNull(credentials);
        Preconditions.requireNonNull(credentials.certificate);
        Preconditions.requireNonNull(credentials.privateKey);

        SharedPreferences sdkContext = SDKContextHolder.getInstance().getConsolePreferences();
        SharedPreferences.Editor editor = sdkContext.edit();

        editor.putString("identity_cert", credentials.certificate);
        editor.putString("identity_pk", credentials.privateKey);

        editor.commit();
    }

    public void saveServerCert(String cert)
    {
        SharedPreferences sdkContext = SDKContextHolder.getInstance().getConsolePreferences();
        Preconditions.requireNonNull(cert);
        sdkContext.edit().putString("server_cert", cert).commit();
        cachedServerCert = cert;
    }
    //CHECKSTYLE ON: JavadocMethod

}
