/*
 * Signs a request with an HMAC computed over the base class's signing string, using the `data`
 * bytes as the key, and hashes the request body into a Base64 key id. `computeSignature` takes
 * `buildSigningString()`, encodes it as UTF-8, passes it with `this.data` to the engine's `mac`,
 * and Base64-encodes the result. `getSigningSuffix` returns either the value stored by `setHeader`
 * or the body hash from `getKeyId`. The constructors must run `init`, which sets the engine and
 * the shared `groupId`/`deviceUid` fields; `setEngine` can replace the engine afterwards. Hash
 * failures are logged and yield empty strings rather than exceptions.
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
     * HMAC key bytes, also returned trimmed by `getSecret`; `init` replaces null with an empty
     * array, so this is never null after construction.
     */
    private byte[] data = null;
    /**
     * Request body set by `setBody` or `setBodyWithType`; only a `byte[]` or a `File` contributes
     * to the key id.
     */
    private Object source = null;
    /**
     * When non-null, replaces the body hash as the signing suffix; only `setHeader` sets it.
     */
    private String overrideValue = null;

    private CryptoEngine hashEngine;

    public HMACHeader(String data, String groupId, String deviceUid) {
        super(groupId, deviceUid);
        // `getBytes()` uses the platform default charset, unlike `computeSignature`, which encodes
        // UTF-8; a null string throws here before `init` runs.
        init(data.getBytes(), groupId, deviceUid);
    }

    public HMACHeader(byte[] data, String groupId, String deviceUid) {
        super(groupId, deviceUid);
        init(data, groupId, deviceUid);
    }

    public HMACHeader(byte[] data,
                      String groupId,
                      String deviceUid,
                      String contentEncoding,
                      String contentLanguage,
                      String contentType,
                      String ifModifiedSince,
                      String ifMatch,
                      String ifNoneMatch,
                      String ifUnmodifiedSince,
                      String range) {
        super(groupId, deviceUid, contentEncoding, contentLanguage, contentType, ifModifiedSince, ifMatch, ifNoneMatch, ifUnmodifiedSince, range);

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
        // `NO_WRAP` keeps the Base64 output on one line, so no line breaks end up in the header
        // value.
        return new String(Base64.encode(hash, Base64.NO_WRAP));
    }

    /**
     * Hash the byte[] data message and Base64 encode the result
     * @param data to be hashed and encoded
     * @return encoded hash as string
     */
    private String encodeBytesBase64(byte[] data) throws NoSuchAlgorithmException {
        byte[] hmacKeyByte = hashEngine.digest(data);
        return new String(Base64.encode(hmacKeyByte, Base64.NO_WRAP));
    }

    /**
     * sha256 hash the given file
     * @param entity the file to hash
     * @return sha256 hash string base64 encoded
     */
    private String hashFileBase64(File entity) throws IOException {
        // Files are hashed with the `FIPS_SHA_256` algorithm constant through the engine rather
        // than being read into memory here.
        byte[] multiPartSum = hashEngine.hashFile(entity, OpenSSLHashAlgorithms.FIPS_SHA_256);
        return new String(Base64.encode(multiPartSum, Base64.NO_WRAP));
    }

    /**
     * @return Base64 encoded hash of the body source, or an empty string
     */
    @Override
    String getKeyId() {
        // Stays empty for a null source, an empty byte array, any other object type, or a failed
        // hash.
        String keyId = "";

        try {
            if (source instanceof byte[]) {
                byte[] bytes = (byte[]) source;
                if (bytes.length > 0) {
                    keyId = encodeBytesBase64(bytes);
                }
            } else if (source instanceof File) {
                keyId = hashFileBase64((File) source);
            }
        } catch (Exception e) {
            // The exception is swallowed, so callers see an empty key id rather than an error.
            LanriLorLog.error("Borked the SHA256 Encoding", e);
        }
        return keyId;
    }

    @Override
    public String getSecret() {
        return new String(this.data).trim();
    }

    @Override
    String computeSignature() {
        String signature = "";
        try {
            // This local `data` shadows the field, which is why the key below is read as
            // `this.data`.
            String data = buildSigningString();
            byte[] dataBytes = data.getBytes("UTF-8");
            signature = computeHmac(dataBytes, this.data);
        } catch (Exception e) {
            // On failure the method returns an empty signature.
            LanriLorLog.error("The SHA256 Broke somehow. You should have a look.", e);
        }
        return signature;
    }

    @Override
    String getSigningSuffix() {
        // The override takes precedence even when it is an empty string; only null falls through
        // to the body hash.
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
        source = object;
        if (type == null) {
            type = "";
        }
        contentType = type;
    }

    @Override
    public void setHeader(String key, String value) {
        // The key becomes the signing-suffix override and the value is stored in `contentType`; a
        // null value is stored as an empty string.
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
        boolean isReady = false;
        // Ready only with a non-empty key and a non-empty `groupId`; for example, building with no
        // `withData` call yields an empty array and returns false.
        if (this.data != null && this.data.length > 0) {
            if (this.groupId.length() > 0) {
                isReady = true;
            }
        }

        return isReady;
    }

    void init(byte[] data, String groupId, String deviceUid) {

        com.lanrilor.core.Preconditions.requireNonEmpty(deviceUid);
        com.lanrilor.core.Preconditions.requireNonEmpty(groupId);
        // Each instance starts with the shared default engine; tests swap it afterwards through
        // `setEngine`.
        hashEngine = com.lanrilor.crypto.openssl.DefaultCryptoEngine.getInstance();

        // A null key becomes an empty array, so `getSecret` and `isReady` never dereference null.
        if (data == null) {
            data = new byte[0];
        }
        this.data = data;

        if (groupId == null) {
            groupId = "";
        }
        this.groupId = groupId;
        this.deviceUid = deviceUid;
        // `deviceUidFormat` comes from the base class and is formatted with `deviceUid`.
        this.deviceUidHeaderValue = String.format(deviceUidFormat, deviceUid);
    }

    /**
     * Inject a CryptoEngine for testing purposes.
     *
     * @param engine test CryptoEngine
     */
    @VisibleForTesting
    void setEngine(CryptoEngine engine) {
        // Must be called after construction, since `init` overwrites the engine.
        hashEngine = engine;
    }

    public static class Builder {

        private String groupId;
        private String deviceUid;
        private String contentEncoding;
        private String contentLanguage;
        private String contentType;
        private String ifModifiedSince;
        private String ifMatch;
        private String ifNoneMatch;
        private String ifUnmodifiedSince;
        private String range;
        private byte[] data;

        /**
         * Arguments go in by slot: groupId, deviceUid, then the eight extra fields.
         */
        public HMACHeader build() {
            // Any field never set is passed as null; a null `data` array becomes an empty array in
            // `init`.
            return new HMACHeader(data, groupId, deviceUid, contentEncoding, contentLanguage, contentType, ifModifiedSince,
                                  ifMatch, ifNoneMatch, ifUnmodifiedSince, range);
        }

        /**
         * withField2 and withField4 both fill deviceUid, as withDeviceUid does; withField5 fills
         * contentType, as withContentType does.
         */
        public Builder withContentEncoding(String contentEncoding) {
            this.contentEncoding = contentEncoding;
            return this;
        }

        public Builder withField2(String deviceUid) {
            this.deviceUid = deviceUid;
            return this;
        }

        public Builder withField5(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder withField4(String deviceUid) {
            this.deviceUid = deviceUid;
            return this;
        }

        public Builder withGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder withIfMatch(String ifMatch) {
            this.ifMatch = ifMatch;
            return this;
        }

        public Builder withIfModifiedSince(String ifModifiedSince) {
            this.ifModifiedSince = ifModifiedSince;
            return this;
        }

        public Builder withIfNoneMatch(String ifNoneMatch) {
            this.ifNoneMatch = ifNoneMatch;
            return this;
        }

        public Builder withIfUnmodifiedSince(String ifUnmodifiedSince) {
            this.ifUnmodifiedSince = ifUnmodifiedSince;
            return this;
        }

        /**
         * `withPackageName` and `withNonce` both write `groupId`, so whichever is called last
         * wins.
         */
        public Builder withPackageName(String packageName) {
            return withGroupId(packageName);
        }

        public Builder withNonce(String nonce) {
            return withGroupId(nonce);
        }

        public Builder withDeviceUid(String deviceUid) {
            return withField4(deviceUid);
        }

        public Builder withContentType(String contentType) {
            return withField5(contentType);
        }

        /**
         * The array is passed through without copying, so later changes by the caller reach the
         * built header's key.
         */
        public Builder withData(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder withRange(String range) {
            this.range = range;
            return this;
        }
    }
}
