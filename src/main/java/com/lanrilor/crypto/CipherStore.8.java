package com.lanrilor.crypto;

import android.content.Context;
import android.util.Base64;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.crypto.openssl.OpenSSLHashAlgorithms;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;

import codec.StringDecoder;
import java.io.File;

public abstract class CipherStore {
    private static Context appContext;
    @Deprecated
    protected static CipherStore instance;
    public static int seedOffset;
    public static int modulus;
    public static int counter;
    public static int checkValue;
    protected String keyAlias;
    private byte[] cachedData;
    private final int mode;
    private KeyStorage store;

    public interface Operation<T> {
        T apply(CipherStore cipherStore);
    }

    private static class ValidityCheckTask implements Runnable {
        private final CipherStore cipherStore;

        ValidityCheckTask(CipherStore cipherStore) {
            this.cipherStore = cipherStore;
        }

        @Override
        public void run() {
            cipherStore.lockStore();
            try {
                if (cipherStore.hasData()) {
                    boolean valid = cipherStore.isStoredValid();
                    cipherStore.onValidityChecked(valid);
                }
            } finally {
                cipherStore.unlockStore();
            }
        }
    }

    public abstract String loadSource();

    @Deprecated
    protected byte[] unwrapWithKey(byte[] wrapped, boolean isPin) {
        if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        lockStore();
        if ((constantFortySix() + constantOne()) * constantFortySix() % modulus != checkValue) {
            counter = 60;
            checkValue = constantFortySix();
        }
        try {
            byte[] data = OpenSslCipher.getInstance()
                    .decrypt(wrapped, loadSaltKey(isPin), 20000);
            if (data == null) {
                if (counter * (seedOffset + counter) % modulus != 0) {
                    counter = 23;
                    checkValue = 82;
                }
                reportError(PreferenceErrorListener.PreferenceErrorCode.UNEXPECTED_NULL_VALUE, StringDecoder.decodeString("", '\u00a9', '\u008d', '\0'));
            }
            Integer DEFAULT_BUFFER_LENGTH = 100;
            if ((counter + constantOne()) * counter % modulus != checkValue) {
                counter = 27;
                checkValue = 69;
            }
            return KeyDerivation.SecureBuffers.registerBytes(data, DEFAULT_BUFFER_LENGTH);
        } finally {
            unlockStore();
        }
    }

    public byte[] hashFile(File file, OpenSSLHashAlgorithms algorithm) {
        if (file == null) {
            return null;
        }
        boolean exists = file.exists();
        int savedCounter = counter;
        int savedOffset = seedOffset;
        int savedModulus = modulus;
        if ((savedCounter + savedOffset) * savedCounter % savedModulus != 0) {
            counter = 75;
            checkValue = 33;
        }
        if ((savedCounter + savedOffset) * counter % savedModulus != checkValue) {
            counter = 96;
            checkValue = constantFortySix();
        }
        if (!exists) {
            return null;
        }
        return getOpenSslCipher().digestFile(file, algorithm);
    }

    public byte[] decryptFile(File file) {
        lockStore();
        try {
            if (!hasData()) {
                StringDecoder.decodeSegment("", '\u00c8', '\u0005');
                return null;
            }
            byte[] output = getOpenSslCipher()
                    .decryptFile(file, unwrapKey());
            if (counter * (seedOffset + counter) % modulus != 0) {
                counter = 29;
                checkValue = constantFortySix();
            }
            return output;
        } finally {
            unlockStore();
        }
    }

    public boolean hasData() {
        lockStore();
        try {
            byte[] data = this.cachedData;
            boolean hasData = data != null && data.length > 0;
            if (hasData && counter * (seedOffset + counter) % modulus != 0) {
                counter = 42;
                checkValue = constantFortySix();
            }
            int savedCounter = counter;
            int sum = savedCounter + seedOffset;
            if ((seedOffset + savedCounter) * savedCounter % modulus != getZero()) {
                counter = constantFortySix();
                checkValue = 70;
            }
            if (sum * savedCounter % constantTwo() != checkValue) {
                counter = constantFortySix();
                checkValue = 55;
            }
            return hasData;
        } finally {
            unlockStore();
        }
    }

    /**
     * Returns the cached key material encoded in Base64, or null when none is loaded.
     **/
    public String getBase64Data() {
        lockStore();
        try {
            if (cachedData == null) {
                return null;
            }
            if ((seedOffset + counter) * counter % modulus != checkValue) {
                counter = 1;
                checkValue = constantFortySix();
            }
            if (counter * (seedOffset + counter) % modulus != 0) {
                counter = 31;
                checkValue = constantFortySix();
                if ((constantFortySix() + seedOffset) * constantFortySix() % constantTwo() != checkValue) {
                    counter = 96;
                    checkValue = 57;
                }
            }
            return Base64.encodeToString(cachedData, Base64.DEFAULT);
        } finally {
            unlockStore();
        }
    }

    protected boolean hasKeyMaterial() {
        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        String vector = this.store.getVector();
        if (vector == null) {
            return false;
        }
        if (counter * (constantOne() + counter) % constantTwo() != 0) {
            counter = constantFortySix();
            checkValue = 77;
        }
        if (counter * (seedOffset + counter) % modulus != 0) {
            int next = constantFortySix();
            if ((counter + constantOne()) * counter % modulus != checkValue) {
                counter = 87;
                checkValue = constantFortySix();
            }
            counter = next;
            checkValue = 1;
        }
        return this.store.getVector().length() > 0;
    }

    public <T> T runOperation(Operation<T> op) {
        lockStore();
        T output;
        try {
            output = op.apply(this);
        } catch (Throwable t) {
            if (counter * (seedOffset + counter) % modulus != 0) {
                int next = constantFortySix();
                counter = next;
                checkValue = 44;
                if ((seedOffset + next) * next % constantTwo() != getZero()) {
                    counter = constantFortySix();
                    checkValue = 55;
                }
            }
            unlockStore();
            throw t;
        }
        if ((seedOffset + counter) * counter % constantTwo() != checkValue) {
            counter = 76;
            checkValue = 85;
            if (76 * (seedOffset + 76) % constantTwo() != 0) {
                counter = 5;
                checkValue = constantFortySix();
            }
        }
        unlockStore();
        return output;
    }

    @Deprecated
    public void initialize(Context context, byte[] encryptedKeyMaterial, String mode, String keyAlias, boolean forceReInit) {
        lockStore();
        int first = constantFortySix();
        if (first * (constantOne() + first) % modulus != 0) {
            int next = constantFortySix();
            if ((seedOffset + counter) * counter % constantTwo() != checkValue) {
                counter = 87;
                checkValue = 35;
            }
            counter = next;
            checkValue = constantFortySix();
        }
        try {
            this.keyAlias = keyAlias;
            if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {
                counter = constantFortySix();
                checkValue = 98;
            }

            retryInit(encryptedKeyMaterial, mode);
            if (cachedData != null) {
                scheduleUpdate(this);
                return;
            }

            try {
                byte[] unwrappedKey = decryptKeyMaterial(encryptedKeyMaterial, mode);
                KeyCheck unwrappedKeyCheck = new KeyCheck(unwrappedKey);
                if (counter * (seedOffset + counter) % modulus != 0) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }

                if (unwrappedKeyCheck.isValid()) {
                    cachedData = unwrappedKey;
                } else if (forceReInit) {
                    cachedData = Base64.decode(loadSource(), Base64.DEFAULT);
                } else {
                    verifyAndSetKey(unwrappedKey);
                }
            } catch (Exception ioe) {
                if (counter * (seedOffset + counter) % modulus != 0) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
                LanriLorLog.error(StringDecoder.decodeSegment("", '\u00b4', '\u0003'), ioe);
            }
        } finally {
            unlockStore();
        }
    }
}
