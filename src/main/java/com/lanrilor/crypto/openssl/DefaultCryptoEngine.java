package com.lanrilor.crypto.openssl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.concurrent.locks.Lock;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The engine HMACHeader signs requests with: HMAC-SHA256 (mac), SHA-256 (digest) and file hashes on
 * the platform's JCA providers. The engine's other operations have no caller in the project and
 * throw UnsupportedOperationException.
 */
public final class DefaultCryptoEngine implements CryptoEngine {

    private static final DefaultCryptoEngine INSTANCE = new DefaultCryptoEngine();

    private DefaultCryptoEngine() {
    }

    public static DefaultCryptoEngine getInstance() {
        return INSTANCE;
    }

    @Override
    public byte[] mac(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] digest(byte[] name) {
        return newDigest(OpenSSLHashAlgorithms.FIPS_SHA_256).digest(name);
    }

    @Override
    public byte[] hashFile(File source, OpenSSLHashAlgorithms algorithm) {
        MessageDigest digest = newDigest(algorithm);
        try (InputStream in = new FileInputStream(source)) {
            byte[] block = new byte[8192];
            for (int read; (read = in.read(block)) != -1; ) {
                digest.update(block, 0, read);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return digest.digest();
    }

    private static MessageDigest newDigest(OpenSSLHashAlgorithms algorithm) {
        String name;
        switch (algorithm) {
            case MD5: name = "MD5"; break;
            case FIPS_SHA1_LEGACY: name = "SHA-1"; break;
            case FIPS_SHA_512: name = "SHA-512"; break;
            default: name = "SHA-256";
        }
        try {
            return MessageDigest.getInstance(name);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not used by the project");
    }

    @Override public byte[] wrapKey(byte[] keyToEncrypt, String type, String padding, String hashAlgorithm) { throw unsupported(); }
    @Override public byte[] decodeHex(String arg) { throw unsupported(); }
    @Override public byte[] encryptBlock(byte[] toEncrypt, String filePath, String passwordAlias) { throw unsupported(); }
    @Override public byte[] decryptBlock(byte[] value, String filePath, String password) { throw unsupported(); }
    @Override public byte[] encrypt(byte[] plainText, String key, String algorithm) { throw unsupported(); }
    @Override public byte[] decrypt(byte[] decodeHex, String key, String algorithm) { throw unsupported(); }
    @Override public void initialize(Context context) { throw unsupported(); }
    @Override public Lock lock() { throw unsupported(); }
    @Override public void encryptFile(File src, File dest,  byte[] key, int algorithm) { throw unsupported(); }
    @Override public byte[] readEncrypted(String filePath, String password, String algorithm) { throw unsupported(); }
    @Override public void copyFile(File src, File dest) { throw unsupported(); }
    @Override public void encryptStream(File src, File dest,  byte[] key) { throw unsupported(); }
    @Override public byte[] deriveKey(char[] password, byte[] salt, int iterNum) { throw unsupported(); }
    @Override public byte[] readFile(String filePath, String password) { throw unsupported(); }
    @Override public byte[] encryptWithPassword(byte[] id, String password) { throw unsupported(); }
    @Override public boolean isAvailable(String aesCrypto) { throw unsupported(); }
    @Override public byte[] transform(int mode, byte[] data, int len, boolean fileMode, byte[] key, byte[] iv, int algorithm) { throw unsupported(); }
    @Override public byte[] transformToFile(int mode, byte[] data, int len, boolean fileMode, byte[] key, byte[] iv, File target) { throw unsupported(); }
    @Override public byte[] seal(byte[] data, byte[] key, String keyAlgorithm, boolean sign) { throw unsupported(); }
    @Override public byte[] decryptWith(byte[] cipherText, String arg2, String arg3) { throw unsupported(); }
    @Override public byte[] combine(byte[] keyData, byte[] password, byte[] salt) { throw unsupported(); }
    @Override public byte[] inflate(byte[] data) { throw unsupported(); }
    @Override public byte[] decodeLegacy(byte[] data, String passwordAlias) { throw unsupported(); }
    @Override public boolean matchesKey(String decode, String decoded) { throw unsupported(); }
    @Override public boolean isValidKey(String alias, byte[] id) { throw unsupported(); }
    @Override public boolean verifyText(String signature, String publicKey, String signatureAlgorithm, String data) { throw unsupported(); }
    @Override public byte[] signData(byte[] data, byte[] privateKey, String signatureAlgorithm) { throw unsupported(); }
    @Override public byte[] unwrapKey(byte[] keyToDecrypt, byte[] publicKey) { throw unsupported(); }
    @Override public byte[] unsign(byte[] unwrapped, byte[] key) { throw unsupported(); }
    @Override public String[] splitText(byte[] encryptedData, String key) { throw unsupported(); }
    @Override public String decodeText(byte[] data, String key) { throw unsupported(); }
    @Override public boolean checkSignature(byte[] decrypted) { throw unsupported(); }
    @Override public void wipe(byte[] unsignedData) { throw unsupported(); }
    @Override public byte[] readChunk(File source, byte[] key, byte[] seed, long offset, int size) { throw unsupported(); }
    @Override public byte[] concat(byte[] a, byte[] b) { throw unsupported(); }
    @Override public byte[] loadAsset(String seed, Context context) { throw unsupported(); }
    @Override public void copyWithPassword(File source, File target, String secret, int key) { throw unsupported(); }
    @Override public void encryptFileLegacy(File source, File target, String secret) { throw unsupported(); }
    @Override public byte[] xor(byte[] hashedKey, byte[] sign) { throw unsupported(); }
    @Override public boolean equalsSafe(String a, String b) { throw unsupported(); }
    @Override public boolean isValid(byte[] bytes) { throw unsupported(); }
    @Override public byte[] append(byte[] source, byte[] dest) { throw unsupported(); }
    @Override public byte[] randomBytes() { throw unsupported(); }
    @Override public byte[] readBytes(String arg2, int arg3) { throw unsupported(); }
    @Override public byte[] encryptKey(byte[] data, byte[] key) { throw unsupported(); }
    @Override public byte[] streamBlock(int arg1, byte[] arg2, byte[] arg3, long arg4, int arg5) { throw unsupported(); }
    @Override public byte[] pad(byte[] data, byte[] type, int padding) { throw unsupported(); }
    @Override public byte[] mix(byte[] body, byte[] padding) { throw unsupported(); }
    @Override public byte[] reverse(byte[] padded) { throw unsupported(); }
    @Override public byte[] cipherBlock(byte[] digest, byte[] key, int algorithm) { throw unsupported(); }
    @Override public byte[] derive(byte[] password, byte[] salt) { throw unsupported(); }
    @Override public Object[] splitFields(byte[] body) { throw unsupported(); }
    @Override public byte[] decryptAes(byte[] encrypted, byte[] key, byte[] iv) { throw unsupported(); }
    @Override public byte[] encryptWith(byte[] plaintext, String arg2, String arg3) { throw unsupported(); }
    @Override public byte[] encryptLegacy(byte[] key, String secret) { throw unsupported(); }
    @Override public byte[] decryptWithPrivateKey(byte[] string, PrivateKey pkey) { throw unsupported(); }
    @Override public String formatKey(byte[] bytes, byte[] keyExpected, short mode) { throw unsupported(); }
    @Override public String hashString(String plainMessage) { throw unsupported(); }
    @Override public String encodeHex(byte[] digest) { throw unsupported(); }
    @Override public String encodeLegacy(byte[] data) { throw unsupported(); }
    @Override public byte[] decryptLegacy(byte[] encryptedData, String secret) { throw unsupported(); }
    @Override public String deviceId(Context context) { throw unsupported(); }
    @Override public String deviceName(Context paramContext) { throw unsupported(); }
    @Override public String normalize(String cipher) { throw unsupported(); }
    @Override public String version() { throw unsupported(); }
    @Override public String hashToString(byte[] data, String salt) { throw unsupported(); }
    @Override public byte[] encodeKey(String keyData, byte[] passwordAlias) { throw unsupported(); }
    @Override public byte[] deriveKeyLegacy(String password, byte[] salt, int iterations) { throw unsupported(); }
    @Override public String hashPair(String key, String s2) { throw unsupported(); }
    @Override public String encryptText(String data, String key) { throw unsupported(); }
    @Override public String decryptText(String data, String key) { throw unsupported(); }
    @Override public byte[] process(byte[] data, byte[] key) { throw unsupported(); }
}
