/*
 * Stand-in for the OpenSSL JNI cipher library (the native code behind OpenSSLWrapper can't be had on the JVM).
 * Does the real work on the JDK's crypto (JCA): AES-256-CBC with a random IV for bytes, strings, files and
 * streams (a 4-byte header marks what it wrote), PBKDF2 key derivation, digests, random bytes, ECDSA checks,
 * PKCS12 parsing and certificate comparison. Keys of any length are turned into AES keys by SHA-256.
 * The "puzzle box" device key store of the native library is kept in private preferences.
 */
package com.lanrilor.crypto.openssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class OpenSslCipher {

    public static final int DECRYPT_MODE = 0;
    public static final int ENCRYPT_MODE = 1;
    /** Algorithm id for AES-256-CBC, the only one this stand-in writes. */
    public static final int DEFAULT_MODE = 2;
    public static final int DEFAULT_FILE_MODE = 3;

    private static final byte[] BYTES_HEADER = {'A', 'W', 'B', '1'};
    private static final byte[] FILE_HEADER = {'A', 'W', 'F', '1'};
    private static final int IV_LENGTH = 16;
    private static final String PREFS_NAME = "openssl_standin";
    private static final String ROOT_CERT_FILE = "aw_root_cert.pem";
    private static final String BUNDLED_SERVER_CERT_FILE = "aw_server_cert.pem";

    private static volatile OpenSslCipher instance;
    private static volatile Context appContext;

    private final Lock lock = new ReentrantLock();
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, StreamState> streams = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1);
    private volatile byte[] sessionKey;
    private volatile String lastError = "";

    protected OpenSslCipher() {
    }

    public static synchronized OpenSslCipher getInstance() {
        if (instance == null) {
            instance = new OpenSslCipher();
        }
        return instance;
    }

    public static OpenSslCipher create() {
        return getInstance();
    }

    public static OpenSslCipher create(Context context) {
        remember(context);
        return getInstance();
    }

    public static void initialize(Context context) throws OpenSSLLoadException {
        remember(context);
        getInstance();
    }

    public static void loadLibrary(Context context) throws OpenSSLLoadException {
        initialize(context);
    }

    private static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    // ---- digests, certificates ----

    public static byte[] digest(byte[] data) {
        return sha256(data);
    }

    public static byte[] digest(String data) {
        return sha256(data.getBytes(StandardCharsets.UTF_8));
    }

    /** SHA-1 thumbprint of the certificate in the file (PEM or DER); null when it can't be read. */
    public static byte[] getThumbprint(File certificateFile) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(readCertificate(certificateFile.getAbsolutePath()).getEncoded());
        } catch (IOException | GeneralSecurityException e) {
            return null;
        }
    }

    /** The server certificate the app ships with, kept in the app's files directory. */
    public static File getBundledServerCertificate() throws IOException {
        if (appContext == null) {
            throw new IOException("cipher not initialized");
        }
        return new File(appContext.getFilesDir(), BUNDLED_SERVER_CERT_FILE);
    }

    public static void clearAWRootCert() {
        if (appContext != null) {
            new File(appContext.getFilesDir(), ROOT_CERT_FILE).delete();
        }
    }

    public boolean certificatesMatch(String firstPath, String secondPath) {
        try {
            return Arrays.equals(readCertificate(firstPath).getEncoded(), readCertificate(secondPath).getEncoded());
        } catch (IOException | GeneralSecurityException e) {
            lastError = e.toString();
            return false;
        }
    }

    /** Certificates of the PKCS12 store as PEM strings; null when it can't be opened. */
    public String[] parsePkcs12(byte[] pkcs12, String password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new java.io.ByteArrayInputStream(pkcs12), password == null ? new char[0] : password.toCharArray());
            List<String> pems = new ArrayList<>();
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                Certificate[] chain = store.getCertificateChain(alias);
                Certificate[] certificates = chain != null ? chain : new Certificate[]{store.getCertificate(alias)};
                for (Certificate certificate : certificates) {
                    if (certificate != null) {
                        pems.add("-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT)
                                + "-----END CERTIFICATE-----\n");
                    }
                }
            }
            return pems.toArray(new String[0]);
        } catch (IOException | GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    /** 1 when the DER signature over data verifies with the certificate's key, 0 when not, -1 on error. */
    public int verifyEcdsaSignature(byte[] certificate, byte[] data, byte[] signature, int algorithm) {
        try {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(certificate));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(x509.getPublicKey());
            verifier.update(data);
            return verifier.verify(signature) ? 1 : 0;
        } catch (GeneralSecurityException | RuntimeException e) {
            lastError = e.toString();
            return -1;
        }
    }

    /**
     * Checks a CMS (PKCS#7) SignedData blob: { content, signer certificate DER } when a signer's
     * signature verifies against its enclosed certificate, else null.
     */
    public Object[] verifySignedData(byte[] data) {
        try {
            org.bouncycastle.cms.CMSSignedData signed = new org.bouncycastle.cms.CMSSignedData(data);
            for (org.bouncycastle.cms.SignerInformation signer : signed.getSignerInfos().getSigners()) {
                for (Object match : signed.getCertificates().getMatches(signer.getSID())) {
                    org.bouncycastle.cert.X509CertificateHolder holder = (org.bouncycastle.cert.X509CertificateHolder) match;
                    if (signer.verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
                        Object content = signed.getSignedContent() == null ? null : signed.getSignedContent().getContent();
                        return new Object[]{content, holder.getEncoded()};
                    }
                }
            }
        } catch (Exception e) {
            lastError = e.toString();
        }
        return null;
    }

    // ---- keys, random ----

    public byte[] deriveKey(byte[] password, byte[] salt, int iterations) {
        return deriveKey(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, iterations);
    }

    /** PBKDF2 with HMAC-SHA1, 32 bytes. */
    public byte[] deriveKey(char[] password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    public byte[] randomBytes(int size, byte[] seed) {
        return generateRandom(size, seed);
    }

    public byte[] generateBytes(int size, byte[] seed) {
        return generateRandom(size, seed);
    }

    /** Random bytes; an app seed is mixed into the generator, never replacing its own entropy. */
    public byte[] generateRandom(int size, byte[] seed) {
        if (seed != null) {
            random.setSeed(seed);
        }
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    public void setKey(byte[] key) {
        sessionKey = key == null ? null : key.clone();
    }

    public Lock getLock() {
        return lock;
    }

    public String getLastError() {
        return lastError;
    }

    // ---- bytes and strings ----

    public byte[] encrypt(byte[] key, byte[] data) {
        return seal(BYTES_HEADER, key, data);
    }

    /** Deterministic transform of the data under this install's internal key (used for passcode hashes). */
    public byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(internalKey()), new IvParameterSpec(new byte[IV_LENGTH]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    public byte[] encryptBytes(byte[] key, byte[] data) {
        return encrypt(key, data);
    }

    public byte[] decrypt(byte[] key, byte[] data) {
        return open(BYTES_HEADER, key, data);
    }

    public byte[] decryptBytes(byte[] key, byte[] data) {
        return decrypt(key, data);
    }

    public byte[] decryptWithKey(byte[] key, byte[] data) {
        return decrypt(key, data);
    }

    public byte[] transformBytes(byte[] data, byte[] key) {
        return isEncrypted(data) ? decrypt(key, data) : encrypt(key, data);
    }

    /** Decrypts Base64 text encrypted with the key. */
    public byte[] decrypt(String base64Data, byte[] key) {
        return decrypt(key, Base64.decode(base64Data, Base64.DEFAULT));
    }

    public String decrypt(String base64Data, String password) {
        byte[] clear = decrypt(password.getBytes(StandardCharsets.UTF_8), Base64.decode(base64Data, Base64.DEFAULT));
        return clear == null ? null : new String(clear, StandardCharsets.UTF_8);
    }

    public byte[] decryptFromString(String base64Data, String base64Key) {
        return decrypt(Base64.decode(base64Key, Base64.DEFAULT), Base64.decode(base64Data, Base64.DEFAULT));
    }

    public String encryptToString(byte[] data, String base64Key) {
        byte[] sealed = encrypt(Base64.decode(base64Key, Base64.DEFAULT), data);
        return sealed == null ? null : Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    public byte[] decryptWithPassphrase(byte[] data, String passphrase) {
        return decrypt(passphrase.getBytes(StandardCharsets.UTF_8), data);
    }

    /** Plain AES-CBC with the given key and IV (messages from the console carry their own IV). */
    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    /** Unwraps a secret under a salt: the PBKDF2 key of the secret (the store's passcode-derived key). */
    public byte[] decrypt(byte[] secret, byte[] salt, int iterations) {
        return deriveKey(secret, salt, iterations);
    }

    public boolean isEncrypted(byte[] data) {
        return hasHeader(BYTES_HEADER, data, 0);
    }

    public boolean isWrapped(byte[] data) {
        return isEncrypted(data);
    }

    /** True when the password is the key material the store holds. */
    public boolean verifyPassword(String password, byte[] key) {
        return password != null && key != null && MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), key);
    }

    // ---- files ----

    public void encryptFileWithKey(File input, File output, byte[] key, int algorithm) {
        transformFile(input, output, key, true);
    }

    public void encryptFile(File input, File output) {
        transformFile(input, output, sessionKey, true);
    }

    public void decryptFileWithPassword(File input, File output, String password, int algorithm) {
        transformFile(input, output, password.getBytes(StandardCharsets.UTF_8), false);
    }

    /** Encrypts a plain file or decrypts one this cipher wrote, by its header. */
    public void processFile(File input, File output, byte[] key, int mode) {
        transformFile(input, output, key, !fileHasHeader(input));
    }

    public void processFile(File input, File output, byte[] key) {
        processFile(input, output, key, DEFAULT_FILE_MODE);
    }

    public void processFileWithPassword(File input, File output, String password, int algorithm) {
        processFile(input, output, password.getBytes(StandardCharsets.UTF_8), algorithm);
    }

    /** The clear contents of an encrypted file; null when it can't be read or opened. */
    public byte[] decryptFile(File file, byte[] key) {
        try {
            return open(FILE_HEADER, key, readAll(file));
        } catch (IOException e) {
            lastError = e.toString();
            return null;
        }
    }

    public byte[] digestFile(File file, OpenSSLHashAlgorithms algorithm) {
        String name;
        switch (algorithm) {
            case MD5: name = "MD5"; break;
            case FIPS_SHA1_LEGACY: name = "SHA-1"; break;
            case FIPS_SHA_512: name = "SHA-512"; break;
            default: name = "SHA-256";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(name);
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
            }
            return digest.digest();
        } catch (IOException | GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    private void transformFile(File input, File output, byte[] key, boolean encrypt) {
        if (key == null) {
            lastError = "no key";
            return;
        }
        try {
            byte[] result = encrypt ? seal(FILE_HEADER, key, readAll(input)) : open(FILE_HEADER, key, readAll(input));
            if (result == null) {
                return;
            }
            try (OutputStream out = new FileOutputStream(output)) {
                out.write(result);
            }
        } catch (IOException e) {
            lastError = e.toString();
        }
    }

    private boolean fileHasHeader(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = new byte[FILE_HEADER.length];
            return in.read(head) == head.length && Arrays.equals(head, FILE_HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    // ---- streams: the IV leads the encrypted stream ----

    public long init(int mode, byte[] key) {
        long handle = nextHandle.getAndIncrement();
        streams.put(handle, new StreamState(mode, key));
        return handle;
    }

    public byte[] update(long handle, byte[] data, int length) {
        StreamState state = streams.get(handle);
        if (state == null) {
            return null;
        }
        try {
            return state.update(data, length);
        } catch (GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    public byte[] finish(long handle) {
        StreamState state = streams.remove(handle);
        if (state == null) {
            return null;
        }
        try {
            return state.finish();
        } catch (GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    private final class StreamState {
        private final int mode;
        private final byte[] key;
        private final ByteArrayOutputStream pendingIv = new ByteArrayOutputStream();
        private Cipher cipher;

        StreamState(int mode, byte[] key) {
            this.mode = mode;
            this.key = key;
        }

        byte[] update(byte[] data, int length) throws GeneralSecurityException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offset = 0;
            if (cipher == null) {
                if (mode == ENCRYPT_MODE) {
                    byte[] iv = generateRandom(IV_LENGTH, null);
                    cipher = newCipher(Cipher.ENCRYPT_MODE, key, iv);
                    out.write(iv, 0, iv.length);
                } else {
                    int needed = Math.min(IV_LENGTH - pendingIv.size(), length);
                    pendingIv.write(data, 0, needed);
                    offset = needed;
                    if (pendingIv.size() < IV_LENGTH) {
                        return new byte[0];
                    }
                    cipher = newCipher(Cipher.DECRYPT_MODE, key, pendingIv.toByteArray());
                }
            }
            byte[] part = cipher.update(data, offset, length - offset);
            if (part != null) {
                out.write(part, 0, part.length);
            }
            return out.toByteArray();
        }

        byte[] finish() throws GeneralSecurityException {
            if (cipher == null) {
                update(new byte[0], 0);
            }
            return cipher == null ? new byte[0] : cipher.doFinal();
        }
    }

    // ---- the native library's device key store ("puzzle box") ----

    private SharedPreferences prefs(Context context) {
        remember(context);
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String storedRandom(Context context, String name, int size) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(name, null);
        if (value == null) {
            value = Base64.encodeToString(generateRandom(size, null), Base64.NO_WRAP);
            prefs.edit().putString(name, value).commit();
        }
        return value;
    }

    public byte[] getSalt(String name, Context context) {
        return Base64.decode(storedRandom(context, "salt" + (name == null ? "" : name), 32), Base64.NO_WRAP);
    }

    public byte[] getRsaBytes(String name, Context context) {
        return Base64.decode(storedRandom(context, "rsa" + (name == null ? "" : name), 32), Base64.NO_WRAP);
    }

    public String getEncryptedKey(Context context) {
        return storedRandom(context, "encryptedKey", 32);
    }

    public String getSerializationKey(Context context) {
        return storedRandom(context, "serializationKey", 32);
    }

    public String getAppToken(Context context) {
        return storedRandom(context, "appToken", 24);
    }

    public String getDeviceId(Context context) {
        return storedRandom(context, "deviceId", 16);
    }

    public boolean isKeyInitialized(Context context) {
        return prefs(context).contains("salt");
    }

    public boolean isKeyStored(Context context) {
        return prefs(context).contains("keyHash");
    }

    public void setKeyStored(Context context, boolean stored) {
        if (!stored) {
            prefs(context).edit().remove("keyHash").commit();
        }
    }

    /** Stores the hash of the first key it sees; later keys must match it. */
    public boolean validateDerivedPassword(byte[] key, String name, Context context) {
        if (key == null) {
            return false;
        }
        String hash = Base64.encodeToString(sha256(key), Base64.NO_WRAP);
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString("keyHash", null);
        if (stored == null) {
            prefs.edit().putString("keyHash", hash).commit();
            return true;
        }
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasPuzzleBox(Context context) {
        return prefs(context).getBoolean("puzzleBox", !prefs(context).getAll().isEmpty());
    }

    public void clearPuzzleBox(Context context) {
        prefs(context).edit().clear().commit();
    }

    public void setPuzzleBoxEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("puzzleBox", enabled).commit();
    }

    // ---- helpers ----

    private byte[] internalKey() {
        Context context = appContext;
        return context == null ? sha256(PREFS_NAME.getBytes(StandardCharsets.UTF_8)) : getSalt("internal", context);
    }

    private byte[] seal(byte[] header, byte[] key, byte[] data) {
        if (key == null || data == null) {
            return null;
        }
        try {
            byte[] iv = generateRandom(IV_LENGTH, null);
            byte[] encrypted = newCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
            return concat(concat(header, iv), encrypted);
        } catch (GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    private byte[] open(byte[] header, byte[] key, byte[] data) {
        if (key == null || !hasHeader(header, data, IV_LENGTH)) {
            lastError = "not encrypted by this cipher";
            return null;
        }
        try {
            byte[] iv = Arrays.copyOfRange(data, header.length, header.length + IV_LENGTH);
            return newCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, header.length + IV_LENGTH, data.length - header.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            lastError = e.toString();
            return null;
        }
    }

    private static boolean hasHeader(byte[] header, byte[] data, int minimumRest) {
        return data != null && data.length >= header.length + minimumRest
                && Arrays.equals(Arrays.copyOf(data, header.length), header);
    }

    private static Cipher newCipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, aesKey(key), new IvParameterSpec(iv));
        return cipher;
    }

    private static SecretKeySpec aesKey(byte[] key) {
        return new SecretKeySpec(sha256(key), "AES");
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static X509Certificate readCertificate(String path) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * A new device identity: an RSA key and a self-signed certificate for the uuid, the certificate
     * (DER) written to certificatePath and the key (PKCS#8 DER) to privateKeyPath, both app-private.
     * The seed names the native library's key protection, which this stand-in leaves to the files
     * directory's own.
     */
    public boolean generateIdentity(String certificatePath, String uuid, String privateKeyPath, String seed) {
        try {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            java.security.KeyPair keys = generator.generateKeyPair();
            org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=" + uuid);
            long now = System.currentTimeMillis();
            org.bouncycastle.cert.X509v3CertificateBuilder builder = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(
                    name, java.math.BigInteger.valueOf(now), new java.util.Date(now - 60_000L),
                    new java.util.Date(now + 365L * 24 * 3600 * 1000), name, keys.getPublic());
            byte[] certificate = builder.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA")
                    .build(keys.getPrivate())).getEncoded();
            try (OutputStream out = new FileOutputStream(certificatePath)) {
                out.write(certificate);
            }
            try (OutputStream out = new FileOutputStream(privateKeyPath)) {
                out.write(keys.getPrivate().getEncoded());
            }
            return true;
        } catch (Exception e) {
            lastError = e.toString();
            return false;
        }
    }

    /** A new RSA key with a self-signed certificate for the subject, valid for days, as a PKCS#12 sealed with password. */
    public byte[] generateSelfSignedPkcs12(String subject, int days, char[] password) {
        try {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            java.security.KeyPair keys = generator.generateKeyPair();
            org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=" + subject);
            long now = System.currentTimeMillis();
            X509Certificate certificate = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
                    new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.valueOf(now),
                            new java.util.Date(now - 60_000L), new java.util.Date(now + days * 24L * 3600 * 1000), name, keys.getPublic())
                            .build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("key", keys.getPrivate(), password, new Certificate[] { certificate });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, password);
            return out.toByteArray();
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    /** Opens data enveloped (CMS) to the key's certificate; null when it can't be opened. */
    public byte[] decrypt(byte[] data, java.security.PrivateKey privateKey) {
        try {
            for (org.bouncycastle.cms.RecipientInformation recipient
                    : new org.bouncycastle.cms.CMSEnvelopedData(data).getRecipientInfos().getRecipients()) {
                return recipient.getContent(new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(privateKey));
            }
        } catch (Exception e) {
            lastError = e.toString();
        }
        return null;
    }
}
