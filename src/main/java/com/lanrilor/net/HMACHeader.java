/*
 * Produces an HMAC signature for a request from a byte secret and a body. The secret given at
 * construction, stored in data, is the MAC key. The body set through setBody or setBodyWithType,
 * either a byte array or a File, is digested and Base64-encoded into a key id; setHeader can
 * replace that key id as the signing suffix. computeSignature MACs the inherited signing string
 * with the secret, and both it and getKeyId log failures and return an empty string instead of
 * throwing. init picks the crypto engine, and setEngine can replace it afterwards for tests.
 */
package com.lanrilor.net;

import android.util.Base64;

import androidx.annotation.VisibleForTesting;

import com.lanrilor.crypto.openssl.CryptoEngine;
import com.lanrilor.crypto.openssl.OpenSSLHashAlgorithms;
import com.lanrilor.util.LanriLorLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class HMACHeader extends BaseHMACHeader {

    /**
     * Raw secret bytes, used unchanged as the MAC key; never null after init, which turns null
     * into an empty array.
     */
    private byte[] data = null;
    /**
     * Body to digest; only a byte[] or a File yields a key id, and anything else yields an empty
     * one.
     */
    private Object source = null;
    /**
     * Set by setHeader; when non-null it replaces the body digest as the signing suffix.
     */
    private String overrideValue = null;

    private CryptoEngine hashEngine;

    public HMACHeader(String data, String groupId, String deviceUid) {
        super(groupId, deviceUid);
        // The string is turned into bytes with the platform default charset; a null string throws
        // here, before init runs.
        init(data.getBytes(), groupId, deviceUid);
    }

    public HMACHeader(byte[] data, String groupId, String deviceUid) {
        super(groupId, deviceUid);
        init(data, groupId, deviceUid);
    }

    public HMACHeader(byte[] data,
                      String groupId,
                      String deviceUid,
                      String field1,
                      String field2,
                      String field3,
                      String field4,
                      String field5,
                      String field6,
                      String field7,
                      String field8) {
        super(groupId, deviceUid, field1, field2, field3, field4, field5, field6, field7, field8);

        // Unlike the two shorter constructors, this one passes eight extra values to the base
        // class, while init still handles the secret, group and device id.
        init(data, groupId, deviceUid);
    }

    /**
     * Compute the hash
     *
     * @param payload      hash contents
     * @param key          key used in hash
     * @return base64 string representation of the hash
     */
    private String computeHmac(byte[] payload, byte[] key) throws UnsupportedEncodingException,
                                                                  NoSuchAlgorithmException,
                                                                  InvalidKeyException {

        byte[] hash = hashEngine.mac(payload, key);
        // NO_WRAP keeps the Base64 text on one line, so it fits in a single header value.
        return new String(Base64.encode(hash, Base64.NO_WRAP));
    }

    /**
     * Hash the byte[] data message and Base64 encode the result
     * @param data to be hashed and encoded
     * @return encoded hash as string
     */
    private String encodeBytesBase64(byte[] data) throws NoSuchAlgorithmException {
        // The digest algorithm is whatever the engine's digest uses; only the file path names
        // SHA-256 explicitly.
        byte[] hmacKeyByte = hashEngine.digest(data);
        return new String(Base64.encode(hmacKeyByte, Base64.NO_WRAP));
    }

    /**
     * sha256 hash the given file
     * @param entity the file to hash
     * @return sha256 hash string base64 encoded
     */
    private String hashFileBase64(File entity) throws IOException {
        // The engine hashes the file from its path, so the file is not loaded into memory here.
        byte[] multiPartSum = hashEngine.hashFile(entity, OpenSSLHashAlgorithms.FIPS_SHA_256);
        return new String(Base64.encode(multiPartSum, Base64.NO_WRAP));
    }

    /**
     * @return Base64 encoded hash of the body source, or an empty string
     */
    @Override
    String getKeyId() {
        String keyId = "";

        try {
            // Example: an empty byte[] or a null source leaves keyId as the empty string, while a
            // File is hashed even when it is empty.
            if (source instanceof byte[]) {
                byte[] bytes = (byte[]) source;
                if (bytes.length > 0) {
                    keyId = encodeBytesBase64(bytes);
                }
            } else if (source instanceof File) {
                keyId = hashFileBase64((File) source);
            }
        } catch (Exception e) {
            LanriLorLog.error("Borked the SHA256 Encoding", e);
        }
        return keyId;
    }

    @Override
    public String getSecret() {
        // Decoded with the default charset and trimmed, so this can differ from the raw bytes that
        // computeSignature uses as the MAC key.
        return new String(this.data).trim();
    }

    @Override
    String computeSignature() {
        String signature = "";
        try {
            String data = buildSigningString();
            // The signing string is encoded as UTF-8, while the key is the untrimmed secret bytes.
            byte[] dataBytes = data.getBytes("UTF-8");
            signature = computeHmac(dataBytes, this.data);
        } catch (Exception e) {
            LanriLorLog.error("The SHA256 Broke somehow. You should have a look.", e);
        }
        return signature;
    }

    @Override
    String getSigningSuffix() {
        // An override set through setHeader wins even when it is an empty string; only null falls
        // back to the body digest.
        if (this.overrideValue != null) {
            return overrideValue;
        }
        return getKeyId();
    }

    @Override
    public void setBody(Object object) {
        this.source = object;
    }

    @Override
    public void setBodyWithType(Object object, String type) {
        // A null type becomes an empty content type rather than keeping the previous one.
        source = object;
        if (type == null) {
            type = "";
        }
        contentType = type;
    }

    @Override
    public void setHeader(String key, String value) {
        // The key becomes the signing suffix override and the value becomes the content type, with
        // null turned into empty.
        overrideValue = key;
        if (value == null) {
            value = "";
        }
        contentType = value;
    }

    @Override
    public void setSignatureTail(String in) {
        if (in == null) {
            in = "";
        }
        this.signatureTail = in;
    }

    @Override
    public void setRequestMethod(String in) {
        if (in == null) {
            in = "";
        }
        this.requestMethod = in;
    }

    @Override
    public boolean isReady() {
        // Ready only when the secret has at least one byte and groupId is non-empty; groupId
        // cannot be null here because init replaces null with an empty string.
        boolean isReady = false;
        if (this.data != null && this.data.length > 0) {
            if (this.groupId.length() > 0) {
                isReady = true;
            }
        }

        return isReady;
    }

    void init(byte[] data, String groupId, String deviceUid) {

        // These checks run before any field is set.
        com.lanrilor.core.Preconditions.requireNonEmpty(deviceUid);
        com.lanrilor.core.Preconditions.requireNonEmpty(groupId);
        // Reassigned on every init call, so setEngine only takes effect when called after
        // construction.
        hashEngine = com.lanrilor.crypto.openssl.DefaultCryptoEngine.getInstance();

        if (data == null) {
            data = new byte[0];
        }
        this.data = data;

        if (groupId == null) {
            groupId = "";
        }
        this.groupId = groupId;
        this.deviceUid = deviceUid;
        // deviceUidFormat comes from the base class, and the formatted value is computed once
        // here.
        this.deviceUidHeaderValue = String.format(deviceUidFormat, deviceUid);
    }

    /**
     * Inject a CryptoEngine for testing purposes.
     *
     * @param engine test CryptoEngine
     */
    @VisibleForTesting
    void setEngine(CryptoEngine engine) {
        hashEngine = engine;
    }

    /**
     * Collects constructor arguments and passes them to the eleven-argument constructor: field0
     * becomes groupId, field1 becomes deviceUid, and field2 through field9 fill the base class's
     * field1 through field8.
     */
    public static class Builder {

        private String field0;
        private String field1;
        private String field2;
        private String field3;
        private String field4;
        private String field5;
        private String field6;
        private String field7;
        private String field8;
        private String field9;
        private byte[] data;

        public HMACHeader build() {
            return new HMACHeader(data, field0, field1, field2, field3, field4, field5,
                                  field6, field7, field8, field9);
        }

        /**
         * Each with method stores into the slot named in its own body, not the one its parameter
         * name suggests; for example withField4 (and withField2) fill field1, the deviceUid slot.
         */
        public Builder withField1(String field1) {
            this.field2 = field1;
            return this;
        }

        public Builder withField2(String field2) {
            this.field1 = field2;
            return this;
        }

        public Builder withField5(String field5) {
            this.field4 = field5;
            return this;
        }

        public Builder withField4(String field4) {
            this.field1 = field4;
            return this;
        }

        public Builder withField0(String field0) {
            this.field0 = field0;
            return this;
        }

        public Builder withField7(String field7) {
            this.field6 = field7;
            return this;
        }

        public Builder withField6(String field6) {
            this.field5 = field6;
            return this;
        }

        public Builder withField8(String field8) {
            this.field7 = field8;
            return this;
        }

        public Builder withField9(String field9) {
            this.field8 = field9;
            return this;
        }

        /**
         * Both withPackageName and withNonce write field0, which build passes as groupId, so the
         * later call wins.
         */
        public Builder withPackageName(String packageName) {
            return withField0(packageName);
        }

        public Builder withNonce(String nonce) {
            return withField0(nonce);
        }

        /**
         * Lands in field1, the deviceUid slot, by way of withField4.
         */
        public Builder withDeviceUid(String deviceUid) {
            return withField4(deviceUid);
        }

        /**
         * Lands in field4, which build passes as the base class's field3.
         */
        public Builder withContentType(String contentType) {
            return withField5(contentType);
        }

        public Builder withData(byte[] data) {
            this.data = data;
            return this;
        }

        /**
         * Fills field9, which build passes as the base class's field8.
         */
        public Builder withField10(String field10) {
            this.field9 = field10;
            return this;
        }
    }
}
