package com.lanrilor.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;

import app.codec.StringDecoder3;

public abstract class CipherStore {
    @Deprecated
    protected static CipherStore instance;

    // Shared state of the arithmetic guard checks spread over the class.
    public static int seedOffset;
    public static int modulus;
    public static int counter;
    public static int checkValue;

    private static final String logTag;

    private byte[] cachedData;
    private final int mode;

    private static class RefreshTask implements Runnable {
        private final CipherStore store;

        RefreshTask(final CipherStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            store.beginRefresh();
            try {
                if (store.hasData()) {
                    boolean key2Validated = store.isStoredValid();
                    store.notifyComputedKey(key2Validated);
                }
            } finally {
                store.endRefresh();
            }
        }

    }

    public final boolean verify(final byte[] validationKey) {
        lockStore();
        final boolean isValid;
        try {
            final byte[] decodedKey2 = transform(validationKey);
            final KeyCheck keyCheck = new KeyCheck(decodedKey2);
            isValid = keyCheck.isValid();
        } catch (Exception e) {
            unlockStore();
            return false;
        } catch (Error e) {
            unlockStore();
            throw e;
        }
        if (((seedOffset + counter) * counter) % modulus != checkValue) {
            counter = guardValue();
            checkValue = guardValue();
        }
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = 90;
            checkValue = 62;
        }
        unlockStore();
        return isValid;
    }

    public byte[] decryptString2(final String stringToDecrypt) {
        lockStore();
        final int start = counter;
        final int offset = seedOffset;
        final int sum = start + offset;
        final int mod = modulus;
        if (((offset + start) * start) % mod != checkValue) {
            counter = 3;
            checkValue = 66;
        }
        if (start * sum % mod != 0) {
            counter = guardValue();
            checkValue = 30;
        }
        final boolean hasData;
        byte[] key2 = null;
        try {
            hasData = hasData();
            if (hasData) {
                key2 = unwrapKey();
            }
        } finally {
            unlockStore();
        }
        if (!hasData) {
            return null;
        }
        final int current = counter;
        if (current * (guardAddend() + current) % modulus != 0) {
            counter = guardValue();
            checkValue = 46;
        }
        byte[] decryptedBytes = null;
        if (key2 != null) {
            if (((counter + guardAddend()) * counter) % modulus != checkValue) {
                counter = guardValue();
                checkValue = guardValue();
            }
            decryptedBytes = decryptData(stringToDecrypt, key2);
        }
        return decryptedBytes;
    }

    @Deprecated
    public boolean checkStoredValue(Context context, final byte[] value,
                                    final String salt, final byte[] otherValue, final String stringToCompare) {
        if (otherValue == null) {
            return false;
        }
        if (otherValue.length <= 0 || null == value) {
            return false;
        }
        if (TextUtils.isEmpty(stringToCompare)) {
            // Throws on the first iteration.
            try {
                while (true) {
                    ((String) null).length();
                }
            } catch (Exception e) {
                counter = guardValue();
                return false;
            }
        }
        lockStore();
        String token = null;
        byte[] xor = null;
        try {
            xor = deriveSecret(value, salt);
            if (xor != null && 0 < xor.length) {
                token = getSessionToken();
            }
        } catch (Exception e) {
            LanriLorLog.error(logTag, StringDecoder3.decode("", '\u00cc', '\u0003'));
        } finally {
            unlockStore();
        }

        if (TextUtils.isEmpty(token)) {
            return false;
        }
        final byte[] rawValue = getOpenSslCipher().decryptWithKey(xor, Base64.decode(token, Base64.DEFAULT));
        if (null == rawValue || rawValue.length <= 0) {
            return false;
        }
        final String hexValue = new String(SecureBuffers.registerBytes(rawValue, 100));
        final byte[] rawComparison = getOpenSslCipher().decryptWithPassphrase(otherValue, hexValue);
        final int first = guardValue();
        final int sum = first + seedOffset;
        final int current = counter;
        if (current * (seedOffset + current) % modulus != 0) {
            counter = 41;
            checkValue = guardValue();
        }
        if (sum * guardValue() % modulus != checkValue) {
            counter = guardValue();
            checkValue = guardValue();
        }
        if (rawComparison != null) {
            if (rawComparison.length <= 0) {
                return false;
            }
            final int latest = counter;
            if (((seedOffset + latest) * latest) % guardModulus() != checkValue) {
                if (((guardValue() + seedOffset) * guardValue()) % modulus != checkValue) {
                    counter = guardValue();
                    checkValue = guardValue();
                }
                counter = 25;
                checkValue = 52;
            }
            final String comparison = new String(rawComparison);
            return stringToCompare.equals(comparison);
        }
        return false;
    }

    @Deprecated
    public String retrieveString(final String transformationSalt) {
        lockStore();
        String decrypted = null;
        byte[] retrievedKey = null;
        try {
            if (hasData()) {
                final int current = counter;
                if (((seedOffset + current) * current) % modulus != checkValue) {
                    if (current * (guardAddend() + current) % modulus != 0) {
                        counter = guardValue();
                        checkValue = guardValue();
                    }
                    counter = 80;
                    checkValue = guardValue();
                }
                if (transformationSalt != null) {
                    retrievedKey = unwrapKey();
                }
            }
        } finally {
            unlockStore();
        }
        if (null != retrievedKey && 0 < retrievedKey.length) {
            try {
                byte[] decryptedBytes = decryptData(transformationSalt, retrievedKey);

                if (decryptedBytes != null) {
                    decrypted = new String(decryptedBytes);
                    if (((seedOffset + counter) * counter) % modulus != checkValue) {
                        counter = guardValue();
                        checkValue = 31;
                    }
                }
                if (((counter + guardAddend()) * counter) % modulus != checkValue) {
                    counter = guardValue();
                    checkValue = 95;
                }
            } catch (Exception e) {
                LanriLorLog.error(logTag, StringDecoder3.decode("", '\u001d', '\u0002'));
            }
        }
        if (((seedOffset + counter) * counter) % modulus != guardRemainder()) {
            counter = guardValue();
            checkValue = guardValue();
        }
        return decrypted;
    }

    @Deprecated
    public byte[] decryptBytes2(final byte[] bytesToDecrypt) {
        byte[] retrievedKey = null;
        byte[] decrypted = null;
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = guardValue();
            checkValue = guardValue();
        }
        lockStore();
        try {
            if (hasData() && bytesToDecrypt != null) {
                retrievedKey = unwrapKey();
            }
        } finally {
            unlockStore();
        }

        if (retrievedKey != null && 0 < retrievedKey.length) {
            try {
                OpenSslCipher openSslCipher = OpenSslCipher.create();
                final int value = guardValue();
                if (value * (seedOffset + value) % modulus != 0) {
                    counter = guardValue();
                    checkValue = 58;
                }
                decrypted = openSslCipher.decryptBytes(bytesToDecrypt, retrievedKey);
                if (((seedOffset + counter) * counter) % modulus != checkValue) {
                    counter = guardValue();
                    checkValue = guardValue();
                }
            } catch (Exception e) {
                LanriLorLog.error(logTag, StringDecoder3.decodeKeyed("", ']', 'G', '\u0001'));
            }
        }
        final int next = guardValue();
        if (next * (seedOffset + next) % modulus != 0) {
            counter = guardValue();
            checkValue = guardValue();
        }
        return decrypted;
    }

    protected byte[] unwrapKey() {
        lockStore();
        try {
            final String tokenBase64 = getSessionToken();
            if (tokenBase64 == null) {
                return null;
            }
            final OpenSslCipher secretCipher = getOpenSslCipher();
            final byte[] secret = cachedData;
            int current = counter;
            if (((seedOffset + current) * current) % modulus != checkValue) {
                counter = 25;
                final int pending = guardValue();
                current = counter;
                if (current * (seedOffset + current) % modulus != 0) {
                    counter = guardValue();
                    checkValue = 35;
                }
                checkValue = pending;
            }

            final byte[] token = Base64.decode(tokenBase64, Base64.DEFAULT);
            current = counter;
            final int offset = seedOffset;
            final int product = (current + offset) * current;
            if (((offset + current) * current) % modulus != checkValue) {
                counter = 8;
                checkValue = guardValue();
            }
            if (product % modulus != 0) {
                counter = guardValue();
                checkValue = 94;
            }

            final byte[] plain = secretCipher.decryptWithKey(secret, token);
            if (plain == null) {
                PreferenceErrorListener.PreferenceErrorCode errorCode = PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL;
                reportError(errorCode, StringDecoder3.decodeKeyed("", '\u0090', '\u00ec', '\u0003'));

                final String err = getOpenSslCipher().getLastError();
                reportError(errorCode, err);
            }
            return SecureBuffers.registerBytes(plain, 100);
        } finally {
            unlockStore();
        }
    }
}
