package com.lanrilor.net.securechannel;

import androidx.annotation.NonNull;

import com.lanrilor.util.IdentityCredentials;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

/**
 * A secure channel to the console: the settings SecureChannelSetup negotiated (or that
 * SecureChannelConfig stored) and the enveloping of messages sent through it. An outbound body is
 * enveloped (CMS, AES-256) to the server certificate, prefixed by its envelope key; an inbound body
 * is enveloped to the device identity and opened with its private key.
 */
public class SecureChannel implements SecureChannelManager, ISecureChannel
{
    private String userAgent;
    private String packageName;
    private String deviceUid;
    private String sdkVersion;
    private String settingsKey;
    private String secureChannelUrl;
    private SecurityLevel securityLevel = SecurityLevel.UNKNOWN;
    private IdentityCredentials identity;
    private String serverCertificatePath;
    private String version;

    public SecureChannel()
    {
    }

    public SecureChannel(String userAgent, String packageName, String deviceUid, String sdkVersion,
                         String settingsKey, String secureChannelUrl, SecurityLevel securityLevel,
                         IdentityCredentials identity, String serverCertificatePath)
    {
        this.userAgent = userAgent;
        this.packageName = packageName;
        this.deviceUid = deviceUid;
        this.sdkVersion = sdkVersion;
        this.settingsKey = settingsKey;
        this.secureChannelUrl = secureChannelUrl;
        this.securityLevel = securityLevel;
        this.identity = identity;
        this.serverCertificatePath = serverCertificatePath;
    }

    public SecureChannel(@NonNull SecureChannelManager config)
    {
        this(config.getUserAgent(), config.getPackageName(), config.getDeviceUid(), null, null,
             config.getSecureChannelUrl(), config.getSecurityLevel(), config.getIdentity(), config.getServerCert());
    }

    @Override
    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    @Override
    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    @Override
    public String getDeviceUid()
    {
        return deviceUid;
    }

    public void setDeviceUid(String deviceUid)
    {
        this.deviceUid = deviceUid;
    }

    public void setSdkVersion(String sdkVersion)
    {
        this.sdkVersion = sdkVersion;
    }

    public void setSettingsKey(String settingsKey)
    {
        this.settingsKey = settingsKey;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    @Override
    public String getSecureChannelUrl()
    {
        return secureChannelUrl;
    }

    /** Takes the channel URL the check-in issued for this device. */
    public void setEncryptionKeys(Map<String, String> keys)
    {
        this.secureChannelUrl = keys == null ? null : keys.get(CryptoEngine.SECURE_CHANNEL_URL);
    }

    @Override
    public SecurityLevel getSecurityLevel()
    {
        return securityLevel;
    }

    public void setSecurityLevel(SecurityLevel securityLevel)
    {
        this.securityLevel = securityLevel;
    }

    @Override
    public IdentityCredentials getIdentity()
    {
        return identity;
    }

    public IdentityCredentials getIdentityCredentials()
    {
        return identity;
    }

    public void setIdentityCredentials(IdentityCredentials identity)
    {
        this.identity = identity;
    }

    @Override
    public String getServerCert()
    {
        return serverCertificatePath;
    }

    public String getServerCertificatePath()
    {
        return serverCertificatePath;
    }

    public void setServerCertificatePath(String serverCertificatePath)
    {
        this.serverCertificatePath = serverCertificatePath;
    }

    /** True when a channel was negotiated: a URL, an encrypting level, an identity and a server certificate. */
    public boolean isValid()
    {
        return secureChannelUrl != null && !secureChannelUrl.isEmpty()
                && securityLevel == SecurityLevel.ENCRYPTED
                && identity != null && identity.certificate != null && identity.privateKey != null
                && serverCertificatePath != null && !serverCertificatePath.isEmpty();
    }

    public boolean isConfigured()
    {
        return isValid();
    }

    @Override
    public boolean isEnabled()
    {
        return isValid();
    }

    /** Whether the channel that SecureChannelConfig returned is ready for use. */
    public boolean setUp()
    {
        return isValid();
    }

    public boolean setUpChannel()
    {
        return setUp();
    }

    @NonNull
    @Override
    public byte[] encryptMessage(@NonNull String key, @NonNull byte[] msg)
    {
        try
        {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            plain.write(key.getBytes(StandardCharsets.UTF_8));
            plain.write('\n');
            plain.write(msg);
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(readCertificate(serverCertificatePath)));
            return generator.generate(new CMSProcessableByteArray(plain.toByteArray()),
                                      new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
        }
        catch (IOException | GeneralSecurityException | CMSException e)
        {
            throw new IllegalStateException("Could not envelope the message", e);
        }
    }

    @NonNull
    @Override
    public byte[] decodeMessage(@NonNull byte[] msg, @NonNull Version version)
    {
        try
        {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(identity.privateKey))));
            for (RecipientInformation recipient : new CMSEnvelopedData(msg).getRecipientInfos().getRecipients())
            {
                return recipient.getContent(new JceKeyTransEnvelopedRecipient(key));
            }
            throw new IllegalStateException("The message has no recipient");
        }
        catch (IOException | GeneralSecurityException | CMSException e)
        {
            throw new IllegalStateException("Could not open the message", e);
        }
    }

    @NonNull
    @Override
    public byte[] decodeMessageUnversioned(@NonNull byte[] msg)
    {
        return decodeMessage(msg, Version.V2);
    }

    private static X509Certificate readCertificate(String path) throws IOException, GeneralSecurityException
    {
        try (InputStream in = new FileInputStream(path))
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
