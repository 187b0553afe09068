package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

/**
 * Holds one session's RSA key (generated here or taken from the device) plus an AES-256 key and
 * 16-byte IV. The IV is also the CTR counter, so one instance's encrypt calls must run in order
 * and must match the receiver's decryption order.
 */
public class BtSessionCrypto
{

    // Class constants
    private static final String TAG = "b";

    public static boolean defaultEnabled = true;

    public static boolean logEnabled = false;

    /**
     * Three big-endian bytes give 65537, the same value as RSAKeyGenParameterSpec.F4 used
     * elsewhere, so both key paths use the same exponent.
     */
    private static byte[] publicExponent =
    {
            0x01, 0x00, 0x01
    };

    // Instance variables
    private RSAPrivateKey privateKey = null; // RSA private key

    private RSAPublicKey publicKey = null; // RSA public key

    private SecretKeySpec aesKey = null; // AES encryption key

    private byte iv[] = null; // AES IV

    private boolean verboseLogging = false; // Verbose logging to Log

    /**
     * This field is never assigned in this class, so initSessionKey always takes the random
     * branch. The constructor parameter of the same name does not set it.
     */
    private boolean useFixedKeys = false; // Use fixed key and IV, avoiding randomness.

    private byte fixedAesKey[] = HexUtil
            .fromHex("c4 d5 bf 62 56 72 e6 d1 ff a4 07 5b 12 c2 95 21 b1 48 46 10 03 03 83 28 80 83 26 66 09 b2 46 82"); // Fixed
                                                                                                                           // key
                                                                                                                           // for
                                                                                                                           // test
                                                                                                                           // purposes

    private byte fixedIv[] = HexUtil.fromHex("b4 74 7c 62 82 92 4c 3a 0e 74 54 6c 3b 96 57 42"); // Fixed
                                                                                                  // IV
                                                                                                  // for
                                                                                                  // test
                                                                                                  // purposes

    /**
     * Create an instance of the BTSession for the purpose of encrypted communication, reusing an RSA public key
     * modulus that has already been exchanged with the device. A new session key is generated.
     * 
     * @param keyModulus
     *            - a byte[] array for a public key that has been securely exchanged already
     * @throws BtException
     *             if the public key cannot be imported
     */
    public BtSessionCrypto(byte[] keyModulus) throws BtException
    {
        if (verboseLogging)
        {
            SdkLog.debug(TAG, "Phone: Reusing public key passed into constructor:");
            SdkLog.debug(TAG, "Public:  " + HexUtil.toHex(keyModulus));
        }

        // Prepend a zero byte so the modulus is read as a positive number
        if ((keyModulus[0] & 0x80) == 0x80)
        {
            byte[] largerKey = new byte[keyModulus.length + 1];
            System.arraycopy(keyModulus, 0, largerKey, 1, keyModulus.length);
            largerKey[0] = 0;
            keyModulus = largerKey;
        }

        // Attempt to reconstitute the public key.
        try
        {
            // The exponent is assumed to be F4. The device only sends the modulus.
            RSAPublicKeySpec publicKeySpec =
                    new RSAPublicKeySpec(new BigInteger(keyModulus), RSAKeyGenParameterSpec.F4);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

            // Generate our session key as expected.
            initSessionKey();

            if (verboseLogging)
            {
                SdkLog.debug(TAG, "Phone: Reusing public key (reconstituted):");
                SdkLog.debug(TAG, "Public:  " + HexUtil.toHex(publicKey.getModulus().toByteArray()));
            }
        }
        catch (Exception ex)
        {
            SdkLog.error(TAG, "EntBTSession() exception: " + ex.toString());
            throw new BtException(ex.toString());
        }
    }

    /**
     * Create an instance of the BTSession for the purpose of encrypted communication.
     * 
     * @param useFixedKeys
     *            if true, only a session key is created; otherwise a new RSA key pair is generated
     * @throws BtException
     *             if the key pair cannot be created
     */
    public BtSessionCrypto(boolean useFixedKeys) throws BtException
    {
        // With true, no RSA key exists afterwards. The caller must supply one through
        // wrapSessionKey, and getPublicKeyModulus returns null until then.
        if (useFixedKeys)
        {
            initSessionKey();
        }
        else
        {
            // If the private key has already been initialized, bail with no error. No sense in recreating the
            // keypair.
            if (privateKey != null)
                return;

            // We're generating our own keypair, so do that now.
            try
            {
                KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
                keygen.initialize(new RSAKeyGenParameterSpec(2048, new BigInteger(publicExponent)));

                KeyPair keyPair = keygen.generateKeyPair();
                this.publicKey = (RSAPublicKey) keyPair.getPublic();
                this.privateKey = (RSAPrivateKey) keyPair.getPrivate();

                // Generate our session key as well.
                initSessionKey();

                if (verboseLogging)
                {
                    SdkLog.debug(TAG, "Creating new KeyPair.");

                    byte[] pub = publicKey.getModulus().toByteArray();
                    byte[] priv = privateKey.getPrivateExponent().toByteArray();

                    SdkLog.debug(TAG, "Public:  " + HexUtil.toHex(pub));
                    SdkLog.debug(TAG, "Private: " + HexUtil.toHex(priv));

                    // Verify that the public and private keys can be reconstructed properly.
                    RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(pub), RSAKeyGenParameterSpec.F4);
                    RSAPublicKey importedPublicKey =
                            (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);

                    // The modulus is passed as given by toByteArray. Any sign byte is harmless
                    // because the value stays positive.
                    RSAPrivateKeySpec privateKeySpec =
                            new RSAPrivateKeySpec(new BigInteger(pub), new BigInteger(priv));
                    RSAPrivateKey importedPrivateKey =
                            (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(privateKeySpec);

                    SdkLog.debug(TAG, "Newly-created KeyPair Reconstituted:");
                    pub = importedPublicKey.getModulus().toByteArray();
                    priv = importedPrivateKey.getPrivateExponent().toByteArray();

                    SdkLog.debug(TAG, "Public:  " + HexUtil.toHex(pub));
                    SdkLog.debug(TAG, "Private: " + HexUtil.toHex(priv));
                }
            }
            catch (Exception ex)
            {
                SdkLog.error(TAG, "EntBTSession() exception: " + ex.toString());
                throw new BtException("Could not create keypair");
            }
        }
    }

    //
    // This method performs the byte-by-byte exclusive-or of two blocks of bytes.
    //
    private byte[] xorBytes(byte[] a, byte[] b, int off, int len)
    {
        // Only the first len bytes of a are used, and b is read from off to off+len. The caller
        // must ensure a has at least len bytes.
        byte[] buf = new byte[len];

        for (int i = 0; i < buf.length; i++)
        {
            buf[i] = (byte) (a[i] ^ b[off + i]);
        }

        return buf;
    }

    //
    // Generate a key and IV for AES encryption (random, or fixed for tests) and initialize instance variables
    //
    private void initSessionKey()
    {
        byte[] key;
        byte[] new_iv;

        if (useFixedKeys)
        {
            key = fixedAesKey;
            new_iv = fixedIv;
        }
        else
        {
            // 32 random bytes give an AES-256 key. 16 bytes match the AES block size needed for
            // the counter.
            SecureRandom random = new SecureRandom();
            key = new byte[32];
            new_iv = new byte[16];

            random.nextBytes(key);
            random.nextBytes(new_iv);
        }

        aesKey = new SecretKeySpec(key, "AES"); // Store as byte-encoded key
        iv = new_iv; // Store as byte array

        if (verboseLogging)
        {
            SdkLog.debug(TAG, "AES key: " + HexUtil.toHex(key));
            SdkLog.debug(TAG, "IV:      " + HexUtil.toHex(iv));
        }
    }

    //
    // Initialize the RSA public key from the modulus passed in as a parameter.
    //
    private void importPublicKey(byte[] publicKeyModulus) throws BtException
    {
        // Prepend a zero byte when the leading bit is set so the modulus is read as a positive number.
        if ((publicKeyModulus[0] & 0x80) == 0x80)
        {
            byte[] largerKey = new byte[publicKeyModulus.length + 1];
            System.arraycopy(publicKeyModulus, 0, largerKey, 1, publicKeyModulus.length);
            largerKey[0] = 0;
            publicKeyModulus = largerKey;
        }

        try
        {
            BigInteger modulus = new BigInteger(publicKeyModulus);
            BigInteger exponent = new BigInteger(publicExponent);

            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        }
        catch (InvalidKeySpecException ikse)
        {
            SdkLog.error(TAG, "Supplied public key bytes were invalid: " + ikse.getMessage());
            throw new BtException(ikse.toString());
        }
        catch (NoSuchAlgorithmException nsae)
        {
            SdkLog.error(TAG, "Unable to import RSA public key: " + nsae.getMessage());
            throw new BtException(nsae.toString());
        }
    }

    //
    // Encrypt the session key using the supplied public key
    // @return encrypted IV + key bytes - this is what should be sent to device to securely exchange session keys.
    //
    private byte[] encryptSessionKey() throws BtException
    {
        try
        {
            byte[] key = aesKey.getEncoded();
            // The layout is IV first, then key: 16 + 32 = 48 bytes. The device must split it in
            // this order. 48 bytes fit well inside PKCS#1 v1.5's limit for a 2048-bit key.
            byte buffer[] = new byte[iv.length + key.length];

            System.arraycopy(iv, 0, buffer, 0, iv.length);
            System.arraycopy(key, 0, buffer, iv.length, key.length);

            if (verboseLogging)
            {
                SdkLog.debug(TAG, "AES Key + IV: " + HexUtil.toHex(buffer));
            }

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The return value is the RSA-encrypted IV and key. The stored IV is unchanged, so
            // encryption starts from the same counter the device receives.
            buffer = cipher.doFinal(buffer);

            return buffer;
        }
        catch (Exception ex)
        {
            SdkLog.error(TAG, "encryptSessionKey exception: " + ex.toString());
            throw new BtException(ex.toString());
        }
    }

    //
    // Helper method for the encrypt() method. It increments the 16-byte iv as a big-endian counter.
    //
    private void incrementIv()
    {
        // Perform a simple increment of the iv
        for (int i = 15; i > -1; --i)
        {
            iv[i]++;

            if (iv[i] != 0)
                break; // No wrap? Break out of the incrementation.
        }
    }

    //
    // Strips leading and trailing zero bytes from the given array.
    //
    private static byte[] stripLeadingZeros(byte[] key)
    {
        int left = 0;
        int right = key.length - 1;
        int size = 0;

        while (left < key.length)
        {
            if (key[left] != 0)
                break;

            left++;
        }

        // The right index stops at left, so an all-zero array keeps one byte rather than becoming
        // empty.
        while (right > left)
        {
            if (key[right] != 0)
                break;

            right--;
        }

        // The same array is returned when nothing was stripped. Otherwise a trimmed copy is
        // returned.
        if (left != 0 || right != key.length - 1)
        {
            size = right - left + 1;

            byte[] buffer = new byte[size];
            System.arraycopy(key, left, buffer, 0, size);

            return buffer;
        }

        return key;
    }

    /**
     * Return the RSA public key modulus value
     * 
     * @return modulus bytes
     */
    public byte[] getPublicKeyModulus() throws BtException
    {
        if (publicKey == null)
        {
            return null;
        }

        BigInteger modulus = publicKey.getModulus();
        byte[] keyModulus;
        // toByteArray may add a leading zero byte. For a 2048-bit key this gives 257 bytes.
        keyModulus = modulus.toByteArray();

        return keyModulus;
    }

    /**
     * Encrypt plain-text data using AES
     * 
     * @param data
     *            plain-text to encrypt
     * @return encrypted data
     */
    public byte[] encrypt(byte[] data) throws BtException
    {
        return aesEncrypt(data);
    }

    /**
     * Generate the first 4 bytes of the SHA1 of the public key modulus with leading and trailing zero bytes
     * stripped.
     * 
     * @return first 4 bytes of SHA1 hash
     */
    public byte[] getKeyFingerprint() throws BtException
    {
        try
        {
            if (publicKey == null)
            {
                return new byte[0];
            }

            BigInteger modulus = publicKey.getModulus(); // Get modulus as BigInteger
            // Stripping removes the sign byte, so the hash covers the plain modulus bytes.
            // Trailing zero bytes are removed too, and the device must do the same stripping.
            byte[] modulusBytes = stripLeadingZeros(modulus.toByteArray()); // Get modulus bytes w/o zero padding

            MessageDigest md;

            md = MessageDigest.getInstance("SHA1");

            byte[] digested = md.digest(modulusBytes);
            byte[] fingerprint = new byte[4];

            System.arraycopy(digested, 0, fingerprint, 0, 4); // Return first 4 bytes of SHA1

            return fingerprint;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            SdkLog.error(TAG, "Unable to create SHA-1 hash of public key: " + nsae.toString());
            publicKey = null;
            throw new BtException(nsae.toString());
        }
    }

    /**
     * Encrypt data using the current AES-key. The IV counter advances with each block, resulting in undecipherable
     * message if decoder becomes out-of-sync.
     * 
     * @param message
     *            Plain-text message to encrypt.
     * @return Encrypted message
     * @throws BtException
     *             if failure.
     */
    public byte[] aesEncrypt(byte[] message) throws BtException
    {
        if (message == null)
        {
            return null;
        }

        if (message.length == 0)
        {
            return message;
        }

        byte[] encrypted = new byte[message.length];
        byte[] block;

        int blocks = message.length / 16;
        int remainder = 16;
        Cipher cipher;
        try
        {
            cipher = Cipher.getInstance("AES/ECB/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        }
        catch (Exception ex)
        {
            throw new BtException(ex.getMessage());
        }

        if (message.length % 16 != 0)
        {
            blocks++;
        }

        int remain = message.length;
        int off;

        for (int i = 0; i < blocks; i++)
        {
            try
            {
                // Encrypting the counter needs no padding because the IV is exactly one block.
                block = cipher.doFinal(iv);
                remainder = remain < 16 ? remain : 16;
            }
            catch (Exception ex)
            {
                SdkLog.error(TAG, "Crypto.encrypt exception: " + ex.toString());
                throw new BtException(ex.getMessage());
            }

            off = i * 16; // offset the buffer

            block = xorBytes(block, message, off, remainder);

            System.arraycopy(block, 0, encrypted, i * 16, block.length); // only the message's length is kept
            // The counter advances even after a partial final block, so the next call starts on a
            // new counter. The receiver must advance its counter the same way.
            incrementIv(); // prepare for next string block encryption
            remain -= 16;
        }

        return encrypted;
    }

    /**
     * Import device's public key if it is provided, and then encrypt our session key with the public key
     * 
     * @param deviceKeyModulus
     *            - the device's public key modulus
     * @return - the byte[] containing the encrypted session key to send to the device
     * @throws BtException
     *             - if neither an already-imported public key or a newly provided device key modulus is present
     */
    public byte[] wrapSessionKey(byte[] deviceKeyModulus) throws BtException
    {
        byte[] currentPublicKey = getPublicKeyModulus();
        if ((deviceKeyModulus == null) && (currentPublicKey == null))
        {
            throw new BtException("No public key available");
        }

        // A provided device key replaces the current public key.
        if (deviceKeyModulus != null)
        {
            importPublicKey(deviceKeyModulus);
        }

        // Encrypt session key with public key. Throws an exception if it can't do so.
        return encryptSessionKey();
    }

    /**
     * Generate the first 4 bytes of the SHA1 of some arbitrary data. Returns an empty array if no public key is set.
     * 
     * @return first 4 bytes of SHA1 hash
     */
    public byte[] computeFingerprint(byte[] data) throws BtException
    {
        try
        {
            // With no public key set, this returns an empty array even though it hashes only data.
            if (publicKey == null)
            {
                return new byte[0];
            }

            MessageDigest md = MessageDigest.getInstance("SHA1");

            byte[] digested = md.digest(data);
            byte[] fingerprint = new byte[4];

            System.arraycopy(digested, 0, fingerprint, 0, 4);

            return fingerprint;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            SdkLog.error(TAG, "Unable to create SHA-1 hash of public key: " + nsae.toString());
            publicKey = null;
            throw new BtException(nsae.toString());
        }
    }
}
