/*
 * Holds RSA key pairs and raw symmetric key bytes under random string handles, and runs
 * encryption, decryption and MAC operations by handle so callers never hold the key material
 * directly. Handles come from the two store methods, key generation or import, or are restored by
 * fromJson. Each crypto entry point splits its transformation string with splitTransformation and
 * dispatches on the algorithm part to the shared symmetric helpers, a JCE Cipher or Mac, or a
 * CmacEngine. toJson serializes both maps and caches the text in cachedJson until any store,
 * remove or fromJson call clears it. Only the two store methods are synchronized on the instance.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManager {
    /**
     * Source of the 8 random bytes behind every new handle.
     */
    private SecureRandom random;
    /**
     * Handle to RSA (or other generated) key pair; filled by storeKeyPair and by fromJson, which
     * reuses the handles found in the JSON.
     */
    private Map<String, KeyPair> keyPairs;
    /**
     * Handle to raw key bytes; the bytes are read as an AES, DES or DESede key only at use time,
     * so the same entry can serve several algorithms.
     */
    private Map<String, byte[]> symmetricKeys;
    /**
     * Last toJson output, or null once any change to the key maps has made it stale.
     */
    private String cachedJson;
    private static String tag;
    /**
     * Initial chaining value for desedeCbcMac.
     */
    private static final byte[] ZERO_BLOCK;
    /**
     * Positions in the array returned by splitTransformation for cipher strings such as
     * "AES/CBC/NoPadding".
     */
    private static int ALG_INDEX;
    private static int MODE_INDEX;
    private static int PADDING_INDEX;
    /**
     * CMAC strings reuse positions 0 and 1, e.g. "AES/CMAC" gives alg "AES" and mode "CMAC".
     */
    private static int CMAC_ALG_INDEX;
    private static int CMAC_MODE_INDEX;
    /**
     * HMAC strings are read as digest/type/bits, e.g. "SHA256/HMAC/128" gives digest "SHA256",
     * type "HMAC" and length "128".
     */
    private static int DIGEST_INDEX;
    private static int HMAC_TYPE_INDEX;
    private static int HMAC_LENGTH_INDEX;

    public KeyManager() {
        this.random = new SecureRandom();
        this.keyPairs = new HashMap<String, KeyPair>();
        this.symmetricKeys = new HashMap<String, byte[]>();
        this.cachedJson = null;
    }

    /**
     * Clears the JSON cache first so the next toJson includes the new pair, then draws handles
     * until one is free in keyPairs and returns it.
     */
    private synchronized String storeKeyPair(final KeyPair keyPair) {
        this.cachedJson = null;
        String handle;
        do {
            // A repeat of an existing handle is very unlikely with 8 random bytes, but the loop
            // makes the handle unique within this map.
            handle = this.generateHandle();
        } while (this.keyPairs.containsKey(handle));
        this.keyPairs.put(handle, keyPair);
        return handle;
    }

    /**
     * Encodes 8 fresh random bytes with ByteCodec; handle length and alphabet depend on that
     * encoding.
     */
    private String generateHandle() {
        final byte[] array = new byte[8];
        this.random.nextBytes(array);
        return ByteCodec.encode(array);
    }

    private static SecretKeySpec aesKey(final byte[] array) {
        return new SecretKeySpec(array, "AES");
    }

    private static SecretKeySpec hmacSha1Key(final byte[] array) {
        return new SecretKeySpec(array, "HmacSHA1");
    }

    private static SecretKeySpec md5Key(final byte[] array) {
        return new SecretKeySpec(array, "MD5");
    }

    private static SecretKeySpec hmacSha256Key(final byte[] array) {
        return new SecretKeySpec(array, "HmacSHA256");
    }

    /**
     * These per-algorithm wrappers all forward to encryptSymmetric unchanged; the algorithm
     * actually used comes from the transformation string, not from which wrapper was called.
     */
    private byte[] encryptAes(final String key, final String transformation, final byte[] input, final byte[] iv) {
        return this.encryptSymmetric(key, transformation, input, iv);
    }

    private static SecretKeySpec hmacSha224Key(final byte[] array) {
        return new SecretKeySpec(array, "HmacSHA224");
    }

    private byte[] encryptDesEde(final String key, final String transformation, final byte[] input, final byte[] iv) {
        return this.encryptSymmetric(key, transformation, input, iv);
    }

    // Splits "alg/mode/padding"; missing parts come back as empty strings.
    private static String[] splitTransformation(final String input) {

        // String.split drops trailing empty parts, so "AES" yields {"AES","",""}, "AES/CBC" yields
        // {"AES","CBC",""} and "AES/CBC/" also has only two parts.
        final String[] parts = input.split("/");
        final String alg = parts[KeyManager.ALG_INDEX];
        String mode;
        String padding;
        if (parts.length > 1) {
            mode = parts[KeyManager.MODE_INDEX];
            padding = "";
            if (parts.length > 2) {
                padding = parts[KeyManager.PADDING_INDEX];
            }
        } else {
            padding = "";
            mode = "";
        }
        return new String[] { alg, mode, padding };
    }

    private static SecretKeySpec hmacSha384Key(final byte[] array) {
        return new SecretKeySpec(array, "HmacSHA256");
    }

    private byte[] encryptDes(final String key, final String transformation, final byte[] input, final byte[] iv) {
        return this.encryptSymmetric(key, transformation, input, iv);
    }

    private static SecretKeySpec hmacSha512Key(final byte[] array) {
        return new SecretKeySpec(array, "HmacSHA512");
    }

    /**
     * Accepts only NoPadding transformations: checks the input length for the cipher block size,
     * requires an IV for CBC, builds the key spec from the stored bytes for the named algorithm,
     * then runs a single Cipher.doFinal. Every rejected case logs an error and returns null;
     * unknown algorithms return null without logging.
     */
    private byte[] encryptSymmetric(final String key, final String transformation, final byte[] input, final byte[] iv) {
        String messageString = null;
        final String[] splitTransformation = splitTransformation(transformation);
        // A transformation with no padding part, such as "AES/ECB", gives an empty padding string
        // and is rejected here as padding requested.
        if (splitTransformation[KeyManager.PADDING_INDEX].equalsIgnoreCase("NoPadding")) {
            // AES needs whole 16-byte blocks; any length that passes this also passes the 8-byte
            // test below, so DES and DESede are only held to 8 bytes. Example: 24 bytes fail for
            // AES but pass for DESede.
            if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("AES") && input.length % 16 != 0) {
                messageString = "encryptSymmetric() AES invalid length " + input.length;
            } else if (input.length % 8 != 0) {
                messageString = "encryptSymmetric() DES/DESede invalid length " + input.length;
            } else if (!splitTransformation[KeyManager.MODE_INDEX].equalsIgnoreCase("CBC") || iv != null) {
                // An unknown handle gives null here, and building the key spec from null throws an
                // unchecked exception before the try block, so it reaches the caller instead of
                // returning null.
                final byte[] array = this.symmetricKeys.get(key);
                SecretKeySpec secretKey;
                if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DESede")) {
                    secretKey = desedeKey(array);
                } else if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DES")) {
                    secretKey = desKey(array);
                } else {
                    if (!splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("AES")) {
                        return null;
                    }
                    secretKey = aesKey(array);
                }
                try {
                    Cipher instance;
                    // A supplied IV is passed for any mode, not only CBC.
                    if (iv != null) {
                        SdkLog.debug(KeyManager.tag, "encryptSymmetric() init with IV");
                        instance = Cipher.getInstance(transformation);
                        instance.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                    } else {
                        SdkLog.debug(KeyManager.tag, "encryptSymmetric() init without IV");
                        instance = Cipher.getInstance(transformation);
                        instance.init(Cipher.ENCRYPT_MODE, secretKey);
                    }
                    SdkLog.debug(KeyManager.tag, "encryptSymmetric() encrypting");
                    return instance.doFinal(input);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            } else {
                messageString = "encryptSymmetric() CBC requested but IV not supplied";
            }
        } else {
            messageString = "encryptSymmetric() padding requested but not supported";
        }
        SdkLog.error(KeyManager.tag, messageString);
        return null;
    }

    /**
     * Single DES uses only the first 8 bytes, so a 16- or 24-byte stored key encrypts with its
     * first DES key K1.
     */
    private static SecretKeySpec desKey(final byte[] array) {
        if (array.length > 8) {
            final byte[] dst = new byte[8];
            System.arraycopy(array, 0, dst, 0, 8);
            return new SecretKeySpec(dst, "DES");
        }
        return new SecretKeySpec(array, "DES");
    }

    private byte[] decryptAes(final String key, final String transformation, final byte[] input, final byte[] iv) {
        return this.decryptSymmetric(key, transformation, input, iv);
    }

    // A two-key (16-byte) DESede key is expanded to 24 bytes as K1|K2|K1.
    private static SecretKeySpec desedeKey(final byte[] array) {
        if (array.length == 16) {
            final byte[] dst = new byte[24];
            System.arraycopy(array, 0, dst, 0, 16);
            System.arraycopy(array, 0, dst, 16, 8);
            return new SecretKeySpec(dst, "DESede");
        }
        // 24-byte keys, and any length other than 16, are passed through unchanged.
        return new SecretKeySpec(array, "DESede");
    }

    private byte[] decryptDesEde(final String key, final String transformation, final byte[] input, final byte[] iv) {
        return this.decryptSymmetric(key, transformation, input, iv);
    }

    private byte[] decryptDes(final String key, final String transformation, final byte[] input, final byte[] iv) {
        return this.decryptSymmetric(key, transformation, input, iv);
    }

    /**
     * Mirrors encryptSymmetric but checks no padding part, returns null silently on every
     * rejection, and accepts only CBC or ECB modes.
     */
    private byte[] decryptSymmetric(final String key, final String transformation, final byte[] input, final byte[] iv) {
        final String[] splitTransformation = splitTransformation(transformation);
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("AES") && input.length % 16 != 0) {
            return null;
        }
        if (input.length % 8 != 0) {
            return null;
        }
        // CBC decryption needs the IV used for encryption; without it the result is null.
        if (splitTransformation[KeyManager.MODE_INDEX].equalsIgnoreCase("CBC") && iv == null) {
            return null;
        }
        final byte[] array = this.symmetricKeys.get(key);
        SecretKeySpec secretKey;
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DESede")) {
            secretKey = desedeKey(array);
        } else if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DES")) {
            secretKey = desKey(array);
        } else {
            if (!splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("AES")) {
                return null;
            }
            secretKey = aesKey(array);
        }
        try {
            Cipher instance;
            if (splitTransformation[KeyManager.MODE_INDEX].equalsIgnoreCase("CBC")) {
                instance = Cipher.getInstance(transformation);
                instance.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            } else {
                // A transformation with no mode, such as plain "AES", has an empty mode and
                // returns null here.
                if (!splitTransformation[KeyManager.MODE_INDEX].equalsIgnoreCase("ECB")) {
                    return null;
                }
                instance = Cipher.getInstance(transformation);
                instance.init(Cipher.DECRYPT_MODE, secretKey);
            }
            return instance.doFinal(input);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the cached text when present; otherwise builds
     * {"asymmetricKeys":[{handle,algorithm,public,private}],"symmetricKeys":[{handle,symmetricKey}]}
     * with ByteCodec-encoded bytes and caches it. JSON errors on one entry only drop that entry.
     */
    public String toJson() {
        if (this.cachedJson != null) {
            return this.cachedJson;
        }
        final JSONObject jsonObject = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        // HashMap iteration order is unspecified, so entry order in the JSON can differ between
        // instances holding the same keys.
        for (final String handle : this.keyPairs.keySet()) {
            final String algorithm = this.getKeyAlgorithm(handle);
            // Non-RSA pairs are logged and left out of the JSON, so they do not survive a
            // toJson/fromJson round trip.
            if (algorithm.equalsIgnoreCase("RSA")) {
                final KeyPair keyPair = this.keyPairs.get(handle);
                final JSONObject keyObject = new JSONObject();
                try {
                    keyObject.put("handle", handle);
                    keyObject.put("algorithm", algorithm);
                    // For RSA keys getEncoded gives X.509 SubjectPublicKeyInfo and PKCS#8 bytes,
                    // the formats fromJson decodes.
                    keyObject.put("public", ByteCodec.encode(keyPair.getPublic().getEncoded()));
                    keyObject.put("private", ByteCodec.encode(keyPair.getPrivate().getEncoded()));
                    jsonArray.put(keyObject);
                } catch (JSONException ex) {
                    SdkLog.error(KeyManager.tag, "Unable to convert asymmetric keys to JSON.", ex);
                }
            } else {
                SdkLog.error(KeyManager.tag, "KeyManager.asJSON(): Only RSA asymmetric keys are currently supported");
            }
        }
        try {
            jsonObject.put("asymmetricKeys", jsonArray);
        } catch (JSONException ex2) {
            SdkLog.error(KeyManager.tag, "Unable to save asymmetric keys in JSON format.", ex2);
        }
        final JSONArray jsonArray2 = new JSONArray();
        for (final String symmetricHandle : this.symmetricKeys.keySet()) {
            final byte[] encoded = this.symmetricKeys.get(symmetricHandle);
            final JSONObject symmetricKeyObject = new JSONObject();
            try {
                symmetricKeyObject.put("handle", symmetricHandle);
                symmetricKeyObject.put("symmetricKey", ByteCodec.encode(encoded));
                jsonArray2.put(symmetricKeyObject);
            } catch (JSONException ex3) {
                SdkLog.error(KeyManager.tag, "Unable to convert symmetric keys to JSON.", ex3);
            }
        }
        try {
            jsonObject.put("symmetricKeys", jsonArray2);
        } catch (JSONException ex4) {
            SdkLog.error(KeyManager.tag, "Unable to save symmetric keys in JSON format.", ex4);
        }
        return this.cachedJson = jsonObject.toString();
    }

    /**
     * Rebuilds an RSA key pair from eight ByteCodec-encoded big integers and stores it under a new
     * handle; keySize is only logged. Returns null for other algorithms or on any failure.
     */
    public String importKeyPair(final String algorithm, final int keySize, final JSONArray jsonArray) {
        SdkLog.debug(KeyManager.tag, "Importing key pair of type " + algorithm + " with key length " + keySize);
        try {
            if (algorithm.equalsIgnoreCase("RSA")) {
                // Expected array order: modulus, public exponent, private exponent, p, q, d mod
                // (p-1), d mod (q-1), CRT coefficient.
                final BigInteger modulus = ByteCodec.toBigInteger((JSONArray)jsonArray.get(0));
                final BigInteger publicExponent = ByteCodec.toBigInteger((JSONArray)jsonArray.get(1));
                final BigInteger privateExponent = ByteCodec.toBigInteger((JSONArray)jsonArray.get(2));
                final BigInteger primeP = ByteCodec.toBigInteger((JSONArray)jsonArray.get(3));
                final BigInteger primeQ = ByteCodec.toBigInteger((JSONArray)jsonArray.get(4));
                final BigInteger primeExponentP = ByteCodec.toBigInteger((JSONArray)jsonArray.get(5));
                final BigInteger primeExponentQ = ByteCodec.toBigInteger((JSONArray)jsonArray.get(6));
                final BigInteger crtCoefficient = ByteCodec.toBigInteger((JSONArray)jsonArray.get(7));
                final RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
                final PublicKey generatePublic = KeyFactory.getInstance("RSA").generatePublic(spec);
                final RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent,
                        primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
                final PrivateKey generatePrivate = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
                // The imported pair always gets a fresh random handle.
                return this.storeKeyPair(new KeyPair(generatePublic, generatePrivate));
            }
            SdkLog.error(KeyManager.tag, "Generating key pair of type " + algorithm + " is not supported.");
            return null;
        } catch (Exception ex) {
            SdkLog.error(KeyManager.tag, "Unable to import key pair of type " + algorithm + ".", ex);
            return null;
        }
    }

    /**
     * For RSA at 1024 or 2048 bits with the key pool enabled, takes a ready pair from KeyPool;
     * otherwise, or when the pool yields nothing, generates a pair with the JCE. Returns the new
     * handle, or null if generation fails.
     */
    public String generateKeyPair(final String algorithm, final int keySize, final byte[] publicExponent) {
        if (SmartCredentialSDK.isKeyPoolEnabled() && algorithm.equalsIgnoreCase("RSA") && (keySize == 1024 || keySize == 2048)) {
            SdkLog.debug(KeyManager.tag, "Using a cached key pair from the key pool.");
            final KeyPool instance = KeyPool.getInstance();
            KeyPair takeKeyPair = null;
            if (instance != null) {
                SdkLog.debug(KeyManager.tag, "Fetching a key pair of type " + algorithm + " with length " + keySize + ".");
                takeKeyPair = instance.takeKeyPair(keySize);
            }
            // A null pool or no pair of that size falls through to generating one below.
            if (takeKeyPair != null) {
                return this.storeKeyPair(takeKeyPair);
            }
        }
        String parameters = "none";
        // A null or empty exponent leaves "none", which selects the default initialization; a
        // non-empty one is encoded for the log and used only for RSA.
        if (publicExponent != null && publicExponent.length != 0) {
            parameters = ByteCodec.encode(publicExponent);
        }
        SdkLog.debug(KeyManager.tag, "Generate key pair of type " + algorithm + " with length " + keySize + " and parameter " + parameters);
        try {
            final KeyPairGenerator instance2 = KeyPairGenerator.getInstance(algorithm);
            if (algorithm.equalsIgnoreCase("RSA") && !parameters.equals("none")) {
                // BigInteger(byte[]) reads big-endian two's complement, so {0x01, 0x00, 0x01}
                // gives 65537; a first byte of 0x80 or more would give a negative value.
                instance2.initialize(new RSAKeyGenParameterSpec(keySize, new BigInteger(publicExponent)));
            } else {
                // Non-RSA algorithms, and RSA without an exponent, initialize with the key size
                // alone.
                instance2.initialize(keySize);
            }
            return this.storeKeyPair(instance2.generateKeyPair());
        } catch (Exception ex) {
            SdkLog.error(KeyManager.tag, "Unable to generate key pair of type " + algorithm + " with length " + keySize + ".", ex);
            return null;
        }
    }

    /**
     * Same handle scheme as storeKeyPair, but checked only against symmetricKeys; the two maps are
     * separate, so a handle may appear in both.
     */
    public synchronized String storeSymmetricKey(final byte[] key) {
        this.cachedJson = null;
        String handle;
        do {
            handle = this.generateHandle();
        } while (this.symmetricKeys.containsKey(handle));
        this.symmetricKeys.put(handle, key);
        return handle;
    }

    /**
     * Returns null for an unknown handle rather than throwing.
     */
    public PrivateKey getPrivateKey(final String handle) {
        if (this.keyPairs == null) {
            return null;
        }
        final KeyPair keyPair = this.keyPairs.get(handle);
        if (keyPair == null) {
            return null;
        }
        return keyPair.getPrivate();
    }

    /**
     * Merges the layout written by toJson into the current maps; an entry with a handle already
     * present replaces the old key. Missing arrays, non-object entries and keys that fail to
     * decode are skipped, so a partial restore is possible.
     */
    public void fromJson(final JSONObject jsonObject) {
        this.cachedJson = null;
        final Object opt = jsonObject.opt("asymmetricKeys");
        if (opt instanceof JSONArray) {
            final JSONArray jsonArray = (JSONArray)opt;
            for (int i = 0; i < jsonArray.length(); ++i) {
                final Object entry = jsonArray.opt(i);
                if (entry instanceof JSONObject) {
                    final JSONObject keyObject = (JSONObject)entry;
                    final String handle = keyObject.optString("handle");
                    final String algorithm = keyObject.optString("algorithm");
                    if (algorithm.equalsIgnoreCase("RSA")) {
                        final String publicKey = keyObject.optString("public");
                        final String privateKey = keyObject.optString("private");
                        try {
                            final KeyFactory instance = KeyFactory.getInstance(algorithm);
                            final PrivateKey generatePrivate = instance.generatePrivate(new PKCS8EncodedKeySpec(ByteCodec.decode(privateKey)));
                            final PublicKey generatePublic = instance.generatePublic(new X509EncodedKeySpec(ByteCodec.decode(publicKey)));
                            // The stored handle is the one from the JSON, with no collision draw
                            // as in storeKeyPair.
                            this.keyPairs.put(handle, new KeyPair(generatePublic, generatePrivate));
                            SdkLog.debug(KeyManager.tag, "Restored keypair with handle: " + handle);
                        } catch (Exception ex) {
                            // A failed asymmetric entry is logged only at debug level, unlike the
                            // symmetric failures below.
                            SdkLog.debug(KeyManager.tag, "Failed to load asymmetric key with handle " + handle + ": " + ex.toString());
                        }
                    } else {
                        SdkLog.error(KeyManager.tag, "KeyManager.fromJSON(): Only RSA asymmetric keys are currently supported.");
                    }
                }
            }
        }
        final Object opt3 = jsonObject.opt("symmetricKeys");
        if (opt3 instanceof JSONArray) {
            final JSONArray jsonArray2 = (JSONArray)opt3;
            for (int i2 = 0; i2 < jsonArray2.length(); ++i2) {
                final Object symmetricEntry = jsonArray2.opt(i2);
                if (symmetricEntry instanceof JSONObject) {
                    final JSONObject symmetricKeyObject = (JSONObject)symmetricEntry;
                    final String symmetricHandle = symmetricKeyObject.optString("handle");
                    final String encodedKey = symmetricKeyObject.optString("symmetricKey");
                    try {
                        final byte[] keyBytes = ByteCodec.decode(encodedKey);
                        this.symmetricKeys.put(symmetricHandle, keyBytes);
                    } catch (Exception ex2) {
                        SdkLog.error(KeyManager.tag, "Failed to load symmetric key with handle: " + symmetricHandle + " -> " + ex2.toString());
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the algorithm part; symmetric paths pass no IV, so CBC transformations are
     * refused there and need encryptDataIv. RSA encrypts with the pair's public key.
     */
    public byte[] encryptData(final String handle, final String transformation, final byte[] input) {
        final String[] splitTransformation = splitTransformation(transformation);
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("AES")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.encryptData() alg=AES");
            return this.encryptAes(handle, transformation, input, null);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DES")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.encryptData() alg=DES");
            return this.encryptSymmetric(handle, transformation, input, null);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DESede")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.encryptData() alg=DESede");
            return this.encryptDesEde(handle, transformation, input, null);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("RSA")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.encryptData() alg=RSA");
            // Unknown handle returns null for RSA; the symmetric paths fail differently, as noted
            // in encryptSymmetric.
            final KeyPair keyPair = this.keyPairs.get(handle);
            if (keyPair == null) {
                return null;
            }
            try {
                final Cipher instance = Cipher.getInstance(transformation);
                instance.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
                return instance.doFinal(input);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        String message;
        // ECC is recognized only to log a distinct message; it returns null like an unknown
        // algorithm.
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("ECC")) {
            message = "KeyManager.encryptData() alg=ECC";
        } else {
            message = "KeyManager.encryptData() unknown alg=" + splitTransformation[KeyManager.ALG_INDEX];
        }
        SdkLog.error(KeyManager.tag, message);
        return null;
    }

    /**
     * Computes a MAC over array2 followed by array. The algorithm part "DESedeCMac", or "DES" with
     * mode "CMAC", uses a DESede CmacEngine; "AESCMac", or "AES" with "CMAC", uses an AES one; the
     * exact string "AES/CBC/NOPADDING" (any case) runs AES-CBC from a zero IV. Anything else, and
     * any exception, returns null.
     */
    public byte[] cmacData(final String key, final String s, final byte[] array, final byte[] array2) {
        SdkLog.debug(KeyManager.tag, "KeyManager.cmacData()");
        final String[] splitTransformation = splitTransformation(s);
        final byte[] array3 = this.symmetricKeys.get(key);
        Cipher instance = null;
        CmacEngine cmacEngine = null;
        SecretKeySpec secretKeySpec = null;
        try {
            // The DES/CMAC form still builds a DESede key, so a 16-byte stored key is expanded to
            // K1|K2|K1.
            if (splitTransformation[KeyManager.CMAC_ALG_INDEX].equalsIgnoreCase("DESedeCMac") || (splitTransformation[KeyManager.CMAC_ALG_INDEX].equalsIgnoreCase("DES") && splitTransformation[KeyManager.CMAC_MODE_INDEX].equalsIgnoreCase("CMAC"))) {
                SdkLog.debug(KeyManager.tag, "KeyManager.cmacData() alg=DESedeCMac");
                secretKeySpec = desedeKey(array3);
                cmacEngine = new CmacEngine("DESede");
            } else if (splitTransformation[KeyManager.CMAC_ALG_INDEX].equalsIgnoreCase("AESCMac") || (splitTransformation[KeyManager.CMAC_ALG_INDEX].equalsIgnoreCase("AES") && splitTransformation[KeyManager.CMAC_MODE_INDEX].equalsIgnoreCase("CMAC"))) {
                SdkLog.debug(KeyManager.tag, "KeyManager.cmacData() alg=AESCMac");
                secretKeySpec = aesKey(array3);
                cmacEngine = new CmacEngine("AES");
            } else if (s.equalsIgnoreCase("AES/CBC/NOPADDING")) {
                SdkLog.debug(KeyManager.tag, "KeyManager.cmacData() alg=AES/CBC/NOPADDING");
                secretKeySpec = aesKey(array3);
                instance = Cipher.getInstance("AES/CBC/NOPADDING");
            } else {
                SdkLog.debug(KeyManager.tag, "KeyManager.cmacData() unknown algorithm: " + s);
                return null;
            }
        } catch (Exception ex) {
            SdkLog.debug(KeyManager.tag, "KeyManager.cmacData() exception getting crypto instance for: " + s);
            ex.printStackTrace();
            return null;
        }
        SdkLog.debug(KeyManager.tag, "KeyManager.cmacData() cipher fetched");
        try {
            if (instance != null) {
                // A 16-byte all-zero IV matches the AES block size.
                instance.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
                // The update output is discarded, so the returned bytes are only those produced by
                // doFinal for array, chained after array2; array2 and array must together fill
                // whole 16-byte blocks for NoPadding.
                instance.update(array2);
                return instance.doFinal(array);
            }
            if (cmacEngine != null) {
                // The engine sees array2 before array, in the same order as the CBC branch.
                cmacEngine.engineInit(secretKeySpec, null);
                cmacEngine.engineUpdate(array2, 0, array2.length);
                cmacEngine.engineUpdate(array, 0, array.length);
                return cmacEngine.engineDoFinal();
            }
            return null;
        } catch (Exception ex2) {
            SdkLog.error(KeyManager.tag, "KeyManager.cmacData() exception calculating CMAC for: " + s);
            ex2.printStackTrace();
            return null;
        }
    }

    // Pads with 0x80 and zeros to a multiple of 8 bytes, then chains DESede blocks from a zero IV.
    public byte[] desedeCbcMac(final String s, final byte[] array) {
        // Example: 13 input bytes pad to 16 (0x80 then two zeros) and give 2 blocks; 16 input
        // bytes always gain a whole extra block, padding to 24. Returns the last 8-byte block, or
        // null on a cipher error.
        final SecretKeySpec desedeKey = desedeKey(this.symmetricKeys.get(s));
        int n;
        // Finds the smallest multiple of 8 that is strictly greater than the length, leaving room
        // for at least the 0x80 marker byte.
        for (n = array.length + 1; n % 8 != 0; ++n) {}
        final int n2 = n / 8;
        final int n3 = n - array.length;
        final byte[] array2 = new byte[n];
        System.arraycopy(array, 0, array2, 0, array.length);
        // -128 is the byte 0x80 that marks where the data ends.
        array2[array.length] = -128;
        for (int i = 1; i < n3; ++i) {
            array2[array.length + i] = 0;
        }
        byte[] dst = new byte[8];
        try {
            final Cipher instance = Cipher.getInstance("DESede/ECB/NoPadding");
            System.arraycopy(KeyManager.ZERO_BLOCK, 0, dst, 0, 8);
            final byte[] array3 = new byte[8];
            // XOR with the previous ciphertext block before each ECB encryption gives CBC chaining
            // by hand; the first block is XORed with the zero block.
            for (int j = 0; j < n2; ++j) {
                System.arraycopy(array2, j * 8, array3, 0, 8);
                for (int k = 0; k < 8; ++k) {
                    array3[k] ^= dst[k];
                }
                instance.init(Cipher.ENCRYPT_MODE, desedeKey);
                dst = instance.doFinal(array3);
            }
            return dst;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Single DES in CBC mode over the leading blocks, DESede in CBC mode over the last block.
    public byte[] retailMac(final String handle, final byte[] array, final byte[] input) {
        // The stored key must be at least 8 bytes, and array a whole number of 8-byte blocks of at
        // least one block, since the last step always reads 8 bytes at offset. input is the IV.
        final byte[] array2 = this.symmetricKeys.get(handle);
        final byte[] dst = new byte[8];
        int offset = 0;
        // The first 8 key bytes form K1 for the single-DES chain; the whole key forms the DESede
        // key for the last block.
        System.arraycopy(array2, 0, dst, 0, 8);
        final SecretKeySpec desKey = desKey(dst);
        final SecretKeySpec desedeKey = desedeKey(array2);
        try {
            final Cipher instance = Cipher.getInstance("DES/CBC/NoPadding");
            instance.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(input));
            // Example with 32 bytes: blocks at 0 and 8 go through update, offset 16; the block at
            // 16 goes through doFinal, and the block at 24 is left for DESede.
            while (array.length - offset > 16) {
                // Update outputs are discarded; the Cipher keeps the CBC chaining state
                // internally.
                instance.update(array, offset, 8);
                offset += 8;
            }
            // With one or two blocks the loop does nothing: one block keeps the IV as chaining
            // value, two blocks give one single-DES step.
            byte[] clone = input.clone();
            if (array.length - offset > 8) {
                clone = instance.doFinal(array, offset, 8);
                offset += 8;
            }
            final Cipher instance2 = Cipher.getInstance("DESede/CBC/NoPadding");
            instance2.init(Cipher.ENCRYPT_MODE, desedeKey, new IvParameterSpec(clone));
            // The last block is encrypted with DESede using the single-DES chain output as IV, and
            // that 8-byte result is the MAC.
            return instance2.doFinal(array, offset, 8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for an unknown handle rather than throwing.
     */
    public PublicKey getPublicKey(final String handle) {
        if (this.keyPairs == null) {
            return null;
        }
        final KeyPair keyPair = this.keyPairs.get(handle);
        if (keyPair == null) {
            return null;
        }
        return keyPair.getPublic();
    }

    /**
     * Symmetric algorithms go to decryptSymmetric with no IV, so CBC returns null here; RSA
     * decrypts with the pair's private key. Unknown handles and unsupported algorithms give null.
     */
    public byte[] decryptData(final String handle, final String transformation, final byte[] input) {
        final String[] splitTransformation = splitTransformation(transformation);
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("AES")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.decryptData() alg=AES");
            return this.decryptSymmetric(handle, transformation, input, null);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DES")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.decryptData() alg=DES");
            return this.decryptSymmetric(handle, transformation, input, null);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DESede")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.decryptData() alg=DESede");
            return this.decryptSymmetric(handle, transformation, input, null);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("RSA")) {
            final KeyPair keyPair = this.keyPairs.get(handle);
            if (keyPair == null) {
                System.out.println("Error: Couldn't find key handle: " + handle);
                return null;
            }
            try {
                final Cipher instance = Cipher.getInstance(transformation);
                instance.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                final byte[] doFinal = instance.doFinal(input);
                // Bit length of the modulus gives the output size; a pair whose public key is not
                // RSA fails this cast and returns null through the catch.
                final int bitLength = ((RSAPublicKey)keyPair.getPublic()).getModulus().bitLength();
                // Left-pad the plaintext with zeros to the modulus length.
                final byte[] dst = new byte[bitLength / 8];
                // Example: a 2048-bit modulus gives 256 bytes; a 250-byte plaintext lands at
                // offset 6 after six leading zeros.
                System.arraycopy(doFinal, 0, dst, bitLength / 8 - doFinal.length, doFinal.length);
                return dst;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        // ECC and any other algorithm yield null.
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("ECC")) {
            return null;
        }
        return null;
    }

    /**
     * Computes an HMAC over input followed by array with the stored key and returns the first
     * bits/8 bytes. Missing key handle or empty array, a type part other than "HMAC", an unknown
     * digest or a length above the digest size return null.
     */
    public byte[] hmacData(final String key, final String transformation, final byte[] array, final byte[] input) {
        SdkLog.debug(KeyManager.tag, "KeyManager.hmacData()");
        final String[] splitTransformation = splitTransformation(transformation);
        if (key == null || key.length() == 0 || array == null || array.length == 0) {
            SdkLog.error(KeyManager.tag, "KeyManager.hmacData():  Missing required parameters");
            return null;
        }
        if (!splitTransformation[KeyManager.HMAC_TYPE_INDEX].equalsIgnoreCase("HMAC")) {
            return null;
        }
        final byte[] keyBytes = this.symmetricKeys.get(key);
        final String digestName = splitTransformation[KeyManager.DIGEST_INDEX];
        // Example: "SHA256/HMAC/128" asks for 128 / 8 = 16 bytes. A missing length part makes
        // parseInt throw NumberFormatException, which this method does not catch.
        final int macLength = Integer.parseInt(splitTransformation[KeyManager.HMAC_LENGTH_INDEX]) / 8;
        int digestLength = 0;
        SecretKeySpec secretKeySpec = null;
        Mac instance = null;
        try {
            if (digestName.equalsIgnoreCase("SHA256")) {
                SdkLog.debug(KeyManager.tag, "KeyManager.hmacData() alg=SHA256");
                secretKeySpec = hmacSha256Key(keyBytes);
                instance = Mac.getInstance("HmacSHA256");
                digestLength = 32;
            }
            else if (digestName.equalsIgnoreCase("SHA512")) {
                SdkLog.debug(KeyManager.tag, "KeyManager.hmacData() alg=SHA512");
                secretKeySpec = hmacSha512Key(keyBytes);
                instance = Mac.getInstance("HmacSHA512");
                digestLength = 64;
            }
            else if (digestName.equalsIgnoreCase("SHA384")) {
                SdkLog.debug(KeyManager.tag, "KeyManager.hmacData() alg=SHA384");
                secretKeySpec = hmacSha384Key(keyBytes);
                instance = Mac.getInstance("HmacSHA384");
                digestLength = 48;
            }
            else if (digestName.equalsIgnoreCase("SHA224")) {
                SdkLog.debug(KeyManager.tag, "KeyManager.hmacData() alg=SHA224");
                secretKeySpec = hmacSha224Key(keyBytes);
                instance = Mac.getInstance("HmacSHA224");
                digestLength = 28;
            }
            else if (digestName.equalsIgnoreCase("SHA1")) {
                SdkLog.debug(KeyManager.tag, "KeyManager.hmacData() alg=SHA1");
                secretKeySpec = hmacSha1Key(keyBytes);
                instance = Mac.getInstance("HmacSHA1");
                digestLength = 20;
            }
            else {
                if (!digestName.equalsIgnoreCase("MD5")) {
                    SdkLog.debug(KeyManager.tag, "KeyManager.hmacData() unknown algorithm:  " + digestName);
                    return null;
                }
                SdkLog.debug(KeyManager.tag, "KeyManager.hmacData() alg=MD5");
                secretKeySpec = md5Key(keyBytes);
                instance = Mac.getInstance("HmacMD5");
                digestLength = 16;
            }
        }
        catch (NoSuchAlgorithmException ex) {
            SdkLog.error(KeyManager.tag, "KeyManager.hmacData() exception getting crypto instance for: " + transformation, ex);
            return null;
        }
        // Below half the digest size is only logged and still computed: SHA256 with 96 bits gives
        // 12 bytes, under 16, so it logs and continues.
        if (macLength < digestLength / 2) {
            SdkLog.error(KeyManager.tag, "Requested HMAC output size is less than half of hash length.");
        }
        // Example: "SHA1/HMAC/256" asks for 32 bytes but SHA-1 gives only 20, so null is returned.
        if (macLength > digestLength) {
            SdkLog.error(KeyManager.tag, "Requested HMAC output size is larger than the hash length.");
            return null;
        }
        final byte[] mac = new byte[macLength];
        try {
            instance.init(secretKeySpec);
            // input is hashed before array, so swapping them changes the MAC.
            instance.update(input, 0, input.length);
            instance.update(array, 0, array.length);
            final byte[] doFinal = instance.doFinal();
            // Keeps the leading bytes of the full digest, e.g. the first 16 of the 32 HMAC-SHA256
            // bytes.
            for (int i = 0; i < macLength; ++i) {
                mac[i] = doFinal[i];
            }
        }
        catch (InvalidKeyException ex2) {
            SdkLog.error(KeyManager.tag, "KeyManager.hmacData() exception calculating HMAC for:  " + transformation, ex2);
        }
        return mac;
    }

    /**
     * Reads the algorithm from the public key of the pair; null for an unknown handle. toJson
     * relies on this to pick RSA entries.
     */
    public String getKeyAlgorithm(final String handle) {
        final KeyPair keyPair = this.keyPairs.get(handle);
        if (keyPair == null) {
            return null;
        }
        return keyPair.getPublic().getAlgorithm();
    }

    /**
     * Like encryptData for the three symmetric algorithms, but passes the caller's IV, which makes
     * CBC usable; RSA and others are refused with an error log.
     */
    public byte[] encryptDataIv(final String handle, final String transformation, final byte[] input, final byte[] iv) {
        SdkLog.debug(KeyManager.tag, "KeyManager.encryptDataIv() transformation=" + transformation);
        final String[] splitTransformation = splitTransformation(transformation);
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("AES")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.encryptDataIv() alg=AES");
            return this.encryptAes(handle, transformation, input, iv);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DES")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.encryptDataIv() alg=DES");
            return this.encryptDes(handle, transformation, input, iv);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DESede")) {
            SdkLog.debug(KeyManager.tag, "KeyManager.encryptDataIv() alg=DESede");
            return this.encryptDesEde(handle, transformation, input, iv);
        }
        SdkLog.error(KeyManager.tag, "KeyManager.encryptDataIv() unknown alg=" + splitTransformation[KeyManager.ALG_INDEX]);
        return null;
    }

    /**
     * Returns true only when a pair was stored under the handle; the JSON cache is cleared either
     * way.
     */
    public boolean removeKeyPair(final String handle) {
        this.cachedJson = null;
        return this.keyPairs.remove(handle) != null;
    }

    /**
     * Decrypts AES, DES or DESede with the given IV; other algorithms return null without logging.
     */
    public byte[] decryptDataIv(final String handle, final String transformation, final byte[] input, final byte[] iv) {
        final String[] splitTransformation = splitTransformation(transformation);
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("AES")) {
            return this.decryptAes(handle, transformation, input, iv);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DES")) {
            return this.decryptDes(handle, transformation, input, iv);
        }
        if (splitTransformation[KeyManager.ALG_INDEX].equalsIgnoreCase("DESede")) {
            return this.decryptDesEde(handle, transformation, input, iv);
        }
        return null;
    }

    /**
     * Returns true whether or not the handle was stored.
     */
    public boolean removeSymmetricKey(final String handle) {
        this.cachedJson = null;
        this.symmetricKeys.remove(handle);
        return true;
    }

    static {
        // Index constants for parsing transformation strings; the cipher, CMAC and HMAC layouts
        // each read the parts at their own positions.
        KeyManager.tag = "KeyManager";
        ZERO_BLOCK = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        KeyManager.ALG_INDEX = 0;
        KeyManager.MODE_INDEX = 1;
        KeyManager.PADDING_INDEX = 2;
        KeyManager.CMAC_ALG_INDEX = 0;
        KeyManager.CMAC_MODE_INDEX = 1;
        KeyManager.DIGEST_INDEX = 0;
        KeyManager.HMAC_TYPE_INDEX = 1;
        KeyManager.HMAC_LENGTH_INDEX = 2;
    }
}
