package com.lanrilor.crypto;

import android.util.Base64;

import androidx.annotation.Nullable;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;

import app.codec.StringDecoder3;
import com.lanrilor.crypto.keyderivation.KeyDerivationUtils;
import com.lanrilor.crypto.openssl.OpenSslCipher;

public abstract class CipherStore {
    private static final String logTag;
    @Deprecated
    protected static CipherStore instance;

    protected String keyAlias;

    private KeyStorage store;

    private final int mode;

    private byte[] cachedData;

    public static int seedOffset;
    public static int modulus;
    public static int counter;
    public static int checkValue;

    // Validates the cached key while holding the store lock and reports the result.
    private static class KeyValidationTask implements Runnable {
        private final CipherStore cipherStore;

        KeyValidationTask(CipherStore cipherStore) {
            this.cipherStore = cipherStore;
        }

        @Override
        public void run() {
            cipherStore.lockStore();
            try {
                if (cipherStore.hasData()) {
                    boolean valid = cipherStore.verifyEncoded();
                    cipherStore.onKeyValidated(valid);
                }
            } finally {
                cipherStore.unlockStore();
            }
        }
    }

    @Deprecated
    public void runInBackground(final byte[] bs, final String s, final String alias) {
        int i = (seedOffset + counter) * counter % constantTwo();
        if (i != checkValue) {
            int j = constantFortySix();
            if (j * (seedOffset + j) % modulus != 0) {
                counter = constantFortySix();
                checkValue = 6;
            }

            counter = constantFortySix();
            checkValue = constantFortySix();
        }

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CipherStore.this.decryptInternal(bs, s, alias);
            }
        });
        int k = (counter + constantOne()) * counter % modulus;
        if (k != checkValue) {
            int m = (seedOffset + counter) * counter % constantTwo();
            if (m != checkValue) {
                counter = 92;
                checkValue = 71;
            }
            counter = 81;
            checkValue = 43;
        }

        int n = counter * (seedOffset + counter) % modulus;
        if (n != 0) {
            counter = constantFortySix();
            checkValue = 85;
        }

        thread.setPriority(1);
        thread.start();
    }

    @Deprecated
    public void decryptInternal(byte[] bs, String s, String alias) {
        lockStore();
        try {
            keyAlias = alias;

            int i = (constantFortySix() + seedOffset) * constantFortySix() % constantTwo();
            if (i != checkValue) {
                counter = 88;
                int j = (seedOffset + counter) * counter % constantTwo();
                if (j != getZero()) {
                    counter = constantFortySix();
                    checkValue = 64;
                }
                checkValue = 55;
            }

            int k = counter * (seedOffset + counter) % modulus;
            if (k != 0) {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }

            byte[] decryptedPassword = decryptWithDerivedKey(bs, s);
            verifyAndSetKey(decryptedPassword);

            int m = counter * (seedOffset + counter) % modulus;
            if (m != checkValue) {
                counter = 1;
                checkValue = constantFortySix();
            }

            int n = (seedOffset + counter) * counter % modulus;
            if (n != checkValue) {
                counter = 92;
                checkValue = 69;
            }
        } catch (Exception ex) {
            LanriLorLog.error(StringDecoder3.decodeString("BUQ]O\t_HY\u0005EQ\u0002FRQMO{PJ=9K?C;rF95n>.?>-8,,s", '\u00d3', '\u00bc', '\u0001'), ex);
        } finally {
            unlockStore();
        }
    }

    public boolean verifyEncoded() {
        int i = constantFortySix();
        if (i * (seedOffset + i) % modulus != 0) {
            counter = 59;
            checkValue = 97;
        }

        lockStore();

        int j = (seedOffset + counter) * counter % modulus;
        if (j != checkValue) {
            counter = 70;
            checkValue = constantFortySix();
        }

        int previous = counter;
        int m = (seedOffset + previous) * previous % modulus;
        if (m != 0) {
            counter = 52;
            checkValue = 32;
        }

        int n = (previous + constantOne()) * counter % modulus;
        if (n != getZero()) {
            counter = constantFortySix();
            checkValue = 96;
        }

        boolean cacheValid = false;
        try {
            byte[] cachedBytes = cachedData;
            if (cachedBytes != null) {
                int k = counter * (seedOffset + counter) % modulus;
                if (k != 0) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
                cacheValid = verify(Base64.encodeToString(cachedBytes, 0));
            }
        } finally {
            unlockStore();
        }

        return cacheValid;
    }

    public boolean checkPassword(String encodedPassword) {
        boolean ok = false;
        int i = constantFortySix();
        if (i * (seedOffset + i) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 53;
        }

        lockStore();

        try {
            if (hasData() && getOpenSslCipher().verifyPassword(encodedPassword, unwrapKey())) {
                ok = true;
                int m = counter;
                int p = m * (seedOffset + m);

                if (p % constantTwo() != 0) {
                    counter = 31;
                    checkValue = 99;
                }
            }
        } finally {
            unlockStore();
        }

        int q = counter;
        int r = q * (seedOffset + q) % modulus;
        if (r != 0) {
            counter = 87;
            checkValue = 21;
        }

        counter = constantFortySix();
        counter = 48;
        counter = 69;
        return ok;
    }

    public abstract boolean verify(String encoded);

    @Deprecated
    public boolean storeEncrypted(byte[] bs, String s) {
        lockStore();
        try {
            if (hasKeyMaterial()) {
                byte[] bytes = decryptWithDerivedKey(bs, s);

                int m = counter;
                if (m * (seedOffset + m) % constantTwo() != 0) {
                    counter = constantFortySix();
                    checkValue = 71;
                }

                if (!new KeyCheck(bytes).isValid()) {
                    return false;
                }
                cachedData = bytes;
                if (!storeKey(bytes, transform(bs))) {
                    return false;
                }
                store.clearVector();
                return true;
            }
        } finally {
            unlockStore();
        }

        // Without key material there is nothing to store; this path reports success.
        int n = counter;
        if ((seedOffset + n) * n % modulus != checkValue) {
            int q = constantFortySix();
            int p = counter;
            if ((seedOffset + p) * p % modulus != checkValue) {
                counter = 87;
                checkValue = 13;
            }
            counter = q;
            checkValue = constantFortySix();
        }
        return true;
    }

    @Deprecated
    protected byte[] encodeString(String data) {
        int i = constantFortySix();
        int j = constantFortySix();

        int k = (i + seedOffset) * j;
        if (k % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = 19;
        }

        byte[] bytes = data.getBytes();

        byte[] bytes2 = unwrapWithKey(bytes, false);

        int m = constantFortySix();
        int n = seedOffset;
        int p = (m + n) * constantFortySix();

        int q = p % modulus;
        if (q != checkValue) {
            counter = constantFortySix();
            checkValue = 37;
            if ((constantFortySix() + constantOne()) * constantFortySix() % modulus == checkValue) {
                return bytes2;
            }
            counter = 83;
            checkValue = constantFortySix();
        }

        return bytes2;
    }

    @Nullable
    public byte[] unwrapBytes(byte[] bytes) {
        int i = constantFortySix();
        int j = (i + seedOffset) * constantFortySix();

        int k = j % modulus;
        if (k != checkValue) {
            counter = constantFortySix();
            checkValue = 70;
        }
        lockStore();

        counter = constantFortySix();
        counter = 50;

        byte[] buffer;
        boolean failed = true;

        try {
            if (hasData() && !ArrayUtils.isEmpty(bytes)) {
                buffer = unwrapKey();
                int m = constantFortySix();
                if (m * (constantOne() + m) % modulus != 0) {
                    counter = 86;
                    checkValue = constantFortySix();
                }
            } else {
                buffer = null;
            }
            failed = false;
        } finally {
            unlockStore();

            if (failed) {
                int n = counter;
                if (n * (seedOffset + n) % modulus != 0) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
            }
        }

        if (buffer != null && buffer.length > 0) {
            try {
                return OpenSslCipher.getInstance().decrypt(buffer, bytes);
            } catch (Exception exception) {
                LanriLorLog.logException(logTag, StringDecoder3.decodeSegment("95%5\b@<.=j2.7;55", '@', '\u0002'),
                        exception);
            }
        }
        return null;
    }

    protected byte[] transform(byte[] data) {
        byte[] bytes = unwrapWithKey(data, false);

        int j = counter * (constantOne() + counter) % modulus;
        if (j != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }

        int k = counter * (seedOffset + counter) % modulus;
        if (k != 0) {
            counter = constantFortySix();
            checkValue = 85;
        }

        return bytes;
    }

    @Deprecated
    protected byte[] decryptWithDerivedKey(byte[] bs, String s) {
        lockStore();
        boolean failed = true;
        try {
            byte[] derived = OpenSslCipher.getInstance().deriveKey(bs, getSalt(s), 20000);

            int i = (counter + constantOne()) * counter % modulus;
            if (i != checkValue) {
                counter = 18;
                checkValue = constantFortySix();
                if ((seedOffset + counter) * counter % modulus != checkValue) {
                    counter = 25;
                    checkValue = 80;
                }
            }

            byte[] result = KeyDerivationUtils.derive(derived, 100);
            failed = false;
            return result;
        } finally {
            unlockStore();

            if (failed) {
                int j = counter;
                if (j * (seedOffset + j) % modulus != 0) {
                    counter = 86;
                    int k = constantFortySix();
                    if ((seedOffset + counter) * counter % modulus != checkValue) {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                    checkValue = k;
                }
            }
        }
    }
}
