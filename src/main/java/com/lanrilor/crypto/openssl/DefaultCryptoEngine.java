package com.lanrilor.crypto.openssl;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CryptoEngine the console's HMAC header signs with: mac is HMAC-SHA256, digest is SHA-256 and
 * hashFile digests a file with the named algorithm (through OpenSslCipher). Those are the members
 * its callers use; any other member throws UnsupportedOperationException.
 */
public final class DefaultCryptoEngine implements InvocationHandler {

    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static CryptoEngine instance;

    private DefaultCryptoEngine() {
    }

    public static synchronized CryptoEngine getInstance() {
        if (instance == null) {
            instance = (CryptoEngine) Proxy.newProxyInstance(CryptoEngine.class.getClassLoader(),
                    new Class<?>[]{CryptoEngine.class}, new DefaultCryptoEngine());
        }
        return instance;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "mac":
                return mac((byte[]) args[0], (byte[]) args[1]);
            case "digest":
                return OpenSslCipher.digest((byte[]) args[0]);
            case "hashFile":
                return OpenSslCipher.getInstance().digestFile((File) args[0], (OpenSSLHashAlgorithms) args[1]);
            case "toString":
                return DefaultCryptoEngine.class.getSimpleName();
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private static byte[] mac(byte[] data, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(key, HMAC_ALGORITHM));
        return mac.doFinal(data);
    }
}
