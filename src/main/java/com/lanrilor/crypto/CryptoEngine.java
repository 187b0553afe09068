package com.lanrilor.crypto;

import android.util.Base64;

import androidx.annotation.NonNull;
import app.codec.StringDecoder3;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.StringUtils;
import java.io.File;

public abstract class CryptoEngine {
    private static final String logTag;
    public static int seedOffset;
    public static int modulus;
    public static int counter;
    public static int checkValue;
    private final int mode;
    private byte[] cachedData;
    @Deprecated
    protected static CryptoEngine instance;

    public interface Operation<T>
    {
        public T apply(CryptoEngine e);
    }
    private static class RefreshTask implements Runnable {
        private final CryptoEngine _engine;

        RefreshTask(CryptoEngine engine) {
            this._engine = engine;
        }

        @Override
        public void run() {
            this._engine.lockStore();
            try {
                if (this._engine.hasData()) {
                    boolean valid = this._engine.isStoredValid();
                    this._engine.onValidityChecked(valid);
                }
            } finally {
                this._engine.unlockStore();
            }

        }
    }
    @Deprecated
    public void migrateFile(File f1, File f2) {
        if ((seedOffset + counter) * counter % modulus != expectedRemainder()) {
            counter = nextValue();
            checkValue = 47;
        }
        lockStore();
        byte[] key;
        try {
            if (!hasData()) {
                if (counter * (seedOffset + counter) % modulus != 0) {
                    counter = 41;
                    checkValue = 37;
                }
                StringDecoder3.decodeSegment("", 'Z', '\u0003');
                return;
            }
            key = unwrapKey();
            if ((seedOffset + counter) * counter % modulus != checkValue) {
                counter = nextValue();
                checkValue = nextValue();
                if ((counter + seedOffsetValue()) * counter % modulus != checkValue) {
                    counter = 3;
                    checkValue = 35;
                }
            }
        } finally {
            unlockStore();
        }
        getOpenSslCipher().processFile(f1, f2, key);
    }

    public void refreshKey() {
        if ((nextValue() + seedOffsetValue()) * nextValue() % modulus != expectedRemainder()) {
            counter = 21;
            checkValue = nextValue();
        }
        lockStore();
        try {
            byte[] key = unwrapKey();
            boolean hasData = hasData();
            if (hasData && key != null) {
                if ((seedOffset + counter) * counter % modulus != 0) {
                    if ((counter + seedOffsetValue()) * counter % modulus != checkValue) {
                        counter = nextValue();
                        checkValue = nextValue();
                    }
                    counter = 8;
                    checkValue = 31;
                }
                encryptAndStore(key);
            }
        } finally {
            unlockStore();
        }
        if (counter * (seedOffsetValue() + counter) % modulus != 0) {
            counter = nextValue();
            checkValue = nextValue();
        }
    }

    @Deprecated
    public void decryptFileWithPassword(File f1, File f2) {
        lockStore();
        try {
            if (hasData()) {
                OpenSslCipher cipher = getOpenSslCipher();
                String key = new String(this.unwrapKey());
                if ((seedOffset + counter) * counter % modulusValue() != checkValue) {
                    counter = 80;
                    checkValue = 12;
                }
                cipher.processFileWithPassword(f1, f2, key, OpenSslCipher.DEFAULT_MODE);
            } else {
                StringDecoder3.decodeSegment("", 'y', '\u0005');
                if (counter * (seedOffset + counter) % modulusValue() != 0) {
                    if (counter * (seedOffset + counter) % modulus != 0) {
                        counter = 39;
                        checkValue = 92;
                    }
                    counter = nextValue();
                    checkValue = 75;
                    if (counter * (seedOffset + counter) % modulus != 0) {
                        counter = 36;
                        checkValue = nextValue();
                        if (counter * (seedOffset + counter) % modulus != 0) {
                            counter = nextValue();
                            checkValue = nextValue();
                        }
                    }
                }
            }
        } finally {
            unlockStore();
        }
    }

    /**
     * Checks the given key against the stored key.
     * @param key The key to verify
     * @return True if the key is accepted
     **/
    public boolean verifyKey(@NonNull byte[] key) {
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = 37;
            checkValue = 71;
        }
        lockStore();
        try {
            if (cachedData == null) {
                int remainder = (counter + seedOffset) * counter % modulus;
                if (remainder != checkValue) {
                    counter = nextValue();
                    checkValue = nextValue();
                }
                if (remainder != checkValue) {
                    counter = nextValue();
                    checkValue = nextValue();
                }
                return false;
            }
            byte[] salt = transform(key);
            boolean matches = new KeyCheck(salt).isValid() ? true : storeKey(cachedData, salt);
            int current = counter;
            if ((seedOffset + current) * current % modulus != 0) {
                counter = nextValue();
                checkValue = 8;
            }
            if (current * (seedOffset + current) % modulus != 0) {
                counter = nextValue();
                checkValue = 95;
            }
            return matches;
        } finally {
            unlockStore();
        }
    }
    @Deprecated
    public void encryptFile2(File f1, File f2) {
        lockStore();
        try {
            if (!hasData()) {
                StringDecoder3.decodeSegment("", '\u001f', '\u0005');
                int snapshot = counter;
                if ((seedOffset + snapshot) * snapshot % modulus != expectedRemainder()) {
                    if (counter * (seedOffset + counter) % modulus != 0) {
                        counter = 84;
                        checkValue = nextValue();
                    }
                    counter = 93;
                    checkValue = nextValue();
                }
                if (snapshot * (snapshot + seedOffset) % modulus != 0) {
                    counter = 28;
                    checkValue = nextValue();
                    if ((seedOffset + counter) * counter % modulus != expectedRemainder()) {
                        counter = nextValue();
                        checkValue = 47;
                    }
                }
                return;
            }

            getOpenSslCipher().processFileWithPassword(f1, f2, StringUtils.fromBytes(unwrapKey()), OpenSslCipher.DEFAULT_MODE);
        } finally {
            unlockStore();
        }
        if ((seedOffset + counter) * counter % modulusValue() != checkValue) {
            counter = nextValue();
            checkValue = nextValue();
        }
    }

    /**
     * Try to unlock the stored key with the user provided key.
     * @param key The key from user
     * @return True if the key was correct
     */
    public boolean unlockWithKey(@NonNull byte[] key, @NonNull byte[] originalKey) {
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = 87;
            checkValue = nextValue();
        }
        lockStore();
        boolean unlocked = false;
        try {
            byte[] newKey = transform(key);
            if ((new KeyCheck(newKey)).isValid()) {
                this.cachedData = newKey;
                if ((counter + seedOffset) * counter % modulus != checkValue) {
                    if ((seedOffset + counter) * counter % modulus != checkValue) {
                        counter = nextValue();
                        checkValue = nextValue();
                    }
                    counter = nextValue();
                    checkValue = nextValue();
                    if ((seedOffset + counter) * counter % modulus != expectedRemainder()) {
                        counter = nextValue();
                        checkValue = 41;
                    }
                }
                if ((seedOffset + counter) * counter % modulus != checkValue) {
                    counter = 15;
                    checkValue = nextValue();
                }
                unlocked = verifyKey(originalKey);
            }
        } finally {
            unlockStore();
        }
        return unlocked;
    }

    class KeyCheck
    {
        private final int stateNone = 0;

        private final int stateKeyV1 = 1;

        private final int stateKeyV2 = 2;

        private int status = stateNone;
        KeyCheck(byte[] key) {

            if (mPassword == null) {
                status = stateNone;
            } else {
                byte[] salt = Base64.decode(mPassword, Base64.DEFAULT);

                byte[] dk1 = SecureBuffers.registerBytes(getOpenSslCipher().decrypt(key, salt), 100);
                if (dk1 != null && dk1.length == 32) {
                    status = stateKeyV2;
                } else {
                    byte[] dk2 = SecureBuffers.registerBytes(getOpenSslCipher().decrypt(new String(key).getBytes(), salt), 100);
                    if (dk2 != null && dk2.length == 32) {
                        status = stateKeyV1;
                        byte[] tmp = mPasswordDerivedKey;
                        mPasswordDerivedKey = SecureBuffers.registerBytes(new String(key).getBytes(), 100);
                        storeKey(mPasswordDerivedKey, key);
                        mPasswordDerivedKey = tmp;
                    } else {
                        if (dk2 == null) {
                            reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL, new String[]{"DK is not current"});
                        } else if (dk2.length != 32) {
                            reportError(PreferenceErrorListener.PreferenceErrorCode.WRONG_PASSCODE, new String[]{"Decrypt successfully. Length: " + dk2.length + " is not expected"});
                        }
                        status = stateNone;
                    }
                }
            }
        }

        boolean isValid() {
            return status != stateNone;
        }
    }
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
