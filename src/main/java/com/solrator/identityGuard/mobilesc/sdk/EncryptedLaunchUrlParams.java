/*
 * Turns an encrypted launch link into activation or update parameters once a password is supplied.
 * decryptUsingPassword Base64-decodes the stored encrypted text and takes its first 8 bytes as a
 * salt. It then derives 64 bytes of key material from the password with PBKDF2. decryptPayload
 * splits that material into an AES key, an HMAC key and an IV, checks a truncated HMAC over a
 * rebuilt query string against the stored mac, and only then AES-CBC decrypts the remaining bytes
 * into JSON. setEncrypted and setMac must be called first, and most failures are logged and become
 * a null result.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.crypto.common.HmacPrf;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Pbkdf2Deriver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedLaunchUrlParams extends LaunchUrlParams {

    /**
     * Base64 text whose decoded form is an 8-byte salt followed by the AES-CBC ciphertext; it
     * feeds both key derivation and the MAC input.
     */
    private String encrypted;

    /**
     * Base64 of the first 12 bytes of an HMAC-SHA256, compared as a string against the trimmed
     * value from computeMac.
     */
    private String mac;

    /**
     * The MAC is computed over exactly this text, "action=<action>&enc=<URL-encoded encrypted>",
     * so any change to its order or encoding makes every MAC comparison fail. The action is
     * appended without encoding, and if encoding fails the partial string built so far is
     * returned.
     */
    private String buildQueryString() {
        String query = "";
        try {
            query = query + "action=" + getAction() + "&";
            query = query + "enc=" + URLEncoder.encode(getEncrypted(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error encoding string to MAC.", e);
        }
        return query;
    }

    /**
     * Keeps only 12 of the 32 HMAC-SHA256 bytes. Twelve bytes encode to 16 Base64 characters with
     * no padding, but the DEFAULT flag appends a line break, which decryptPayload trims away.
     * Returns null on any caught error.
     */
    private String computeMac(byte[] key, String message) {
        String errorString = "Unsupported encoding.";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte fullMessageMac[] = mac.doFinal(message.getBytes("UTF-8"));
            byte truncatedMac[] = Arrays.copyOfRange(fullMessageMac, 0, 12);
            return new String(android.util.Base64.encode(truncatedMac, android.util.Base64.DEFAULT));
        } catch (InvalidKeyException e) {
            errorString = "Invalid HMAC key";
            SmartCredentialSDK.logError("SmartCredentialSDK", errorString, e);
        } catch (NoSuchAlgorithmException e) {
            errorString = "Invalid algorithm";
            SmartCredentialSDK.logError("SmartCredentialSDK", errorString, e);
        } catch (UnsupportedEncodingException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", errorString, e);
        }
        return null;
    }

    private JSONObject decryptPayload(byte[] keyMaterial) {
        JSONObject json;
        // The 64 derived bytes are laid out as bytes 0-15 for the AES-128 key, 16-47 for the
        // 32-byte HMAC key and 48-63 for the IV. If the input were shorter, copyOfRange would pad
        // the missing bytes with zeros.
        byte[] aeskey = Arrays.copyOfRange(keyMaterial, 0, 16);
        byte[] mackey = Arrays.copyOfRange(keyMaterial, 16, 48);
        byte[] iv = Arrays.copyOfRange(keyMaterial, 48, 48+16);

        // The MAC is verified before any decryption, so a wrong password or an altered link is
        // rejected without running the cipher.
        String computedMac = computeMac(mackey, buildQueryString());
        if (computedMac == null) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Failed to compute MAC based from encrypted URL.");
            return null;
        }

        // Removes the trailing line break that Base64.DEFAULT adds, so the value can match the
        // stored mac.
        computedMac = computedMac.trim();
        computedMac.replaceAll("\\p{C}", "");
        // A null stored mac never equals the computed string, so the link is rejected.
        if (!computedMac.equals(getMac())) {
            SmartCredentialSDK.logError("SmartCredentialSDK",
                    "Computed MAC does not match the provided MAC.");
            return null;
        }

        try {
            byte[] decrypt = android.util.Base64.decode(getEncrypted().getBytes("UTF-8"), android.util.Base64.DEFAULT);
            // the first 8 bytes of the encrypted data are the key derivation salt
            byte[] payload = Arrays.copyOfRange(decrypt, 8, decrypt.length);
            // A wrong key that still passes the MAC check would usually surface here as a padding
            // error, and decryptAes then returns null.
            byte[] decryptedBytes = decryptAes(aeskey, iv, payload);
            json = null;
            if (decryptedBytes != null) {
                String decodedString = new String(decryptedBytes, "UTF-8");
                SmartCredentialSDK.logInfo( "SmartCredentialSDK", "Decrypted launch link data.");
                // Malformed plaintext throws JSONException, which is logged below and gives a null
                // result.
                json = new JSONObject(decodedString);
            }
            return json;
        } catch (UnsupportedEncodingException e) {
            String errorString = "Unsupported encoding";
            SmartCredentialSDK.logError("SmartCredentialSDK", errorString, e);
        } catch (JSONException e) {
            String errorString = "Error parsing JSON string.";
            SmartCredentialSDK.logError("SmartCredentialSDK", errorString, e);
        }
        return null;
    }

    /**
     * Runs PBKDF2 with HMAC-SHA256, 1000 iterations and a 512-bit output, which is 64 bytes,
     * exactly the amount decryptPayload slices. The password bytes are decoded back to characters
     * as UTF-8 for the key spec.
     */
    private byte[] deriveKey(byte[] bytes, byte[] salt) {
        String encodedData = null;
        try {
            encodedData = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Unsupported encoding for encoded data.", e);
        }

        if (encodedData != null) {
            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
                PBEKeySpec spec = new PBEKeySpec(encodedData.toCharArray(), salt, 1000, 512);
                SecretKey secretKey = factory.generateSecret(spec);
                // Wrapping the secret as an AES key spec leaves its 64 encoded bytes unchanged;
                // only the raw bytes are returned.
                SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
                return secretKeySpec.getEncoded();
            } catch (NoSuchAlgorithmException e) {
                // fall back to the bundled PBKDF2 implementation
                final Pbkdf2Deriver deriver = new Pbkdf2Deriver();
                deriver.setPrf(new HmacPrf());
                return deriver.deriveKey(bytes, salt, 1000, 64);
            } catch (InvalidKeySpecException e) {
                SmartCredentialSDK.logError("SmartCredentialSDK","Invalid key spec.", e);
            }
        }
        return null;
    }

    /**
     * Decrypts with AES/CBC/PKCS5Padding. Every checked cipher error is logged and turned into
     * null rather than thrown.
     */
    private byte[] decryptAes(byte[] keyBytes, byte ivBytes[], byte[] enc) {
        String errorMessage = "Invalid padding.";
        try {
            SecretKeySpec secret = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);
            return cipher.doFinal(enc);
        } catch(NoSuchAlgorithmException e) {
            errorMessage = "Invalid cipher algorithm.";
            SmartCredentialSDK.logError("SmartCredentialSDK", errorMessage, e);
        } catch (NoSuchPaddingException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", errorMessage, e);
        } catch (InvalidAlgorithmParameterException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error initializing cipher.", e);
        } catch (InvalidKeyException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error initializing cipher.", e);
        } catch (BadPaddingException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error decrypting message.", e);
        } catch (IllegalBlockSizeException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error decrypting message.", e);
        }
        return null;
    }

    /**
     * The salt is the first 8 bytes of the decoded encrypted text, and decryptPayload skips those
     * same bytes before decrypting. Text that is not valid Base64 raises IllegalArgumentException,
     * which is caught here.
     */
    private byte[] deriveKeyFromPassword(String password) {
        try {
            byte[] decryptedURLBytes = android.util.Base64.decode(getEncrypted().getBytes("UTF-8"), android.util.Base64.DEFAULT);
            byte[] saltBytes = Arrays.copyOfRange(decryptedURLBytes, 0, 8);
            return deriveKey(password.getBytes("UTF-8"), saltBytes);
        } catch (UnsupportedEncodingException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Unsupported encoding for encoded data.", e);
        } catch (IllegalArgumentException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Invalid Base64 in encrypted data.", e);
        }
        return null;
    }

    void setEncrypted(String encrypted) {
        this.encrypted = encrypted;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Returns null when key derivation, the MAC check, decryption or JSON parsing fails. Otherwise
     * it returns one of two result types, chosen by the action name.
     */
    public LaunchUrlParams decryptUsingPassword(String password) {
        byte[] derivedKey = deriveKeyFromPassword(password);
        JSONObject json = derivedKey == null ? null : decryptPayload(derivedKey);
        if (json == null) {
            SmartCredentialSDK.logError("SmartCredentialSDK",
                    "Provided password is incorrect or invalid or the link is corrupt.");
            return null;
        }
        try {
            // An action of "otasecregister" in any letter case gives activation parameters with
            // the action "otaregister". Any other action gives update parameters with the action
            // "otasecupdate".
            if (getAction().equalsIgnoreCase("otasecregister")) {
                ActivationLaunchUrlParams params = new ActivationLaunchUrlParams();
                params.setAction("otaregister");
                params.setScheme(getScheme());
                // getString throws JSONException if a key is missing, so a payload lacking "name",
                // "regurl", "regpwd" or "scid" gives a null result.
                params.setName(json.getString("name"));
                params.setRegistrationUrl(json.getString("regurl"));
                params.setRegistrationPassword(json.getString("regpwd"));
                params.setSmartCredentialId(json.getString("scid"));
                return params;
            } else {
                UpdateLaunchUrlParams  params = new UpdateLaunchUrlParams();
                params.setAction("otasecupdate");
                params.setScheme(getScheme());
                params.setName(json.getString("name"));
                params.setRegistrationUrl(json.getString("regurl"));
                params.setRegistrationPassword(json.getString("regpwd"));
                params.setSmartCredentialId(json.getString("scid"));
                // Only the update branch reads "sernum", so an activation payload may leave it
                // out.
                params.setSerialNumber(json.getString("sernum"));
                return params;
            }
        } catch (JSONException e) {
            SmartCredentialSDK.logError("SmartCredentialSDK", "Error decoding secure launch link", e);
        }
        return null;
    }

    public String getEncrypted() {
        return encrypted;
    }

    public String getMac() {
        return mac;
    }
}
