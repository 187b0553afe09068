package com.lanrilor.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;

/**
 * Reads the signing certificate of installed packages and compares their public keys.
 */
public final class AppSignatureUtils
{
    private AppSignatureUtils()
    {
    }

    /** The encoded first signing certificate of the package, or null. */
    @SuppressWarnings("deprecation")
    public static byte[] getSignatureBytes(String packageName, PackageManager packageManager)
    {
        try
        {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0 || signatures[0] == null)
            {
                return null;
            }
            return signatures[0].toByteArray();
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            return null;
        }
    }

    /**
     * The public key held in the bytes: an encoded X.509 certificate, or an encoded
     * (SubjectPublicKeyInfo) RSA or EC key. Null when it is neither.
     */
    public static PublicKey getPublicKey(byte[] encoded)
    {
        if (encoded == null || encoded.length == 0)
        {
            return null;
        }
        try
        {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            return certificate.getPublicKey();
        }
        catch (Exception notACertificate)
        {
            for (String algorithm : new String[] { "RSA", "EC" })
            {
                try
                {
                    return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
                }
                catch (Exception ignored)
                {
                    // try the next algorithm
                }
            }
            return null;
        }
    }

    /** Whether the certificate's public key equals one of the Base64-encoded public keys. */
    public static boolean matchesAnyKey(byte[] certificate, Collection<String> base64Keys)
    {
        PublicKey key = getPublicKey(certificate);
        if (key == null || base64Keys == null)
        {
            return false;
        }
        for (String base64Key : base64Keys)
        {
            PublicKey known = getPublicKey(Base64.decode(base64Key, Base64.DEFAULT));
            if (known != null && Arrays.equals(known.getEncoded(), key.getEncoded()))
            {
                return true;
            }
        }
        return false;
    }
}
