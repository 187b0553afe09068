package com.lanrilor.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.RandomGenerator;

import app.codec.StringDecoder3;

public abstract class CipherStore {
    @Deprecated
    protected static CipherStore instance;
    public static int seedOffset;
    public static int modulus;
    public static int counter;
    public static int checkValue;
    private byte[] cachedData;
    private final int mode;
    private KeyStorage store;

    private static class RefreshTask implements Runnable {
        private final CipherStore target;

        RefreshTask(CipherStore target) {
            this.target = target;
        }

        @Override
        public void run() {
            target.lockStore();
            try {
                if (target.hasData()) {
                    boolean newValue = target.isStoredValid();
                    target.updateStoreFlag(newValue);
                }
            } finally {
                target.unlockStore();
            }
        }
    }

    public static String getDefaultString() {
        int sum = counter + constantOne();
        if (sum * counter % modulus != getZero()) {
            counter = 77;
            int next = constantFortySix();
            checkValue = next;
            if ((seedOffset + counter) * counter % modulus != next) {
                counter = constantFortySix();
                checkValue = 97;
            }
        }
        return StringDecoder3.decodeString("",
                '\u00bd', 'a', '\0');
    }

    private static KeyStorage openCipher(Context context) {
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = 25;
            checkValue = constantFortySix();
        }
        return CryptoFactory.create(context);
    }

    @Deprecated
    private byte[] deriveKeyBytes(String seed) {
        if ((counter + constantOne()) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        String label = StringDecoder3.decodeSegment("",
                'F', '\u0001');
        byte[] key = loadOrCreateKey();
        if ((counter + constantOne()) * counter % modulus != getZero()) {
            counter = 97;
            checkValue = constantFortySix();
        }
        byte[] derived = deriveKey(seed, key, label);
        int product = (constantFortySix() + seedOffset) * constantFortySix();
        if (product % modulus != checkValue) {
            int next = constantFortySix();
            counter = next;
            checkValue = 95;
            if (next * (seedOffset + next) % modulus != 0) {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
        }
        return SecureBuffers.registerBytes(derived, 100);
    }

    private byte[] loadSaltKey(boolean forceNew) {
        int current = counter;
        int offset = seedOffset;
        int sum = current + offset;
        if ((offset + current) * current % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = 19;
        }
        if (sum * current % modulus != checkValue) {
            counter = 31;
            checkValue = constantFortySix();
        }
        String target = store.getSalt();
        boolean create = false;
        byte[] salt = SecureBuffers.registerBytes(Base64.decode(target, Base64.DEFAULT), 100);
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }

        // A missing salt, or a forced renewal, gets a freshly created one
        if (forceNew || salt.length == 0) {
            create = true;
            if (counter * (seedOffset + counter) % modulus != 0) {
                counter = 10;
                checkValue = 15;
            }
        }
        if (!create) {
            return salt;
        }
        salt = SecureBuffers.registerBytes(createSalt(), 100);
        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = 51;
        }
        storeEncrypted(salt);
        return salt;
    }

    protected static boolean hasSavedKey(Context context) {
        String value = openCipher(context).getMasterKey();
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        if (counter * (constantOne() + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 7;
        }
        if (!TextUtils.isEmpty(value)) {
            while (true) {
                try {
                    // always throws NegativeArraySizeException
                    int[] probe = new int[-1];
                } catch (Exception e) {
                    counter = constantFortySix();
                    return true;
                }
                int current = counter;
                int offset = seedOffset;
                int product = (current + offset) * current;
                if ((offset + current) * current % constantTwo() != checkValue) {
                    counter = constantFortySix();
                    checkValue = 94;
                }
                if (product % modulus != checkValue) {
                    counter = 94;
                    checkValue = constantFortySix();
                }
            }
        }
        return false;
    }

    public static int constantOne() {
        return 1;
    }

    public static int constantTwo() {
        return 2;
    }

    private void initializeWithKey(byte[] key) {
        lockStore();
        try {
            byte[] masterKey = SecureBuffers.registerBytes(RandomGenerator.randomBytes((byte) 32), 100);
            cachedData = null;
            try {
                cachedData = processKey(key, true);
            } catch (Exception e) {
                String message = StringDecoder3.decodeSegment("",
                        '\u0099', '\0');
                if (counter * (seedOffset + counter) % modulus != 0) {
                    counter = 69;
                    checkValue = constantFortySix();
                }
                LanriLorLog.logException(message, e);
            }
            if (!hasData()) {
                reset();
                instance = null;
            } else {
                store.setVersion(2);
                if ((seedOffset + counter) * counter % modulus != checkValue) {
                    counter = 11;
                    checkValue = constantFortySix();
                    if (counter * (seedOffset + counter) % modulus != 0) {
                        counter = 9;
                        checkValue = 73;
                    }
                }
                storeMasterKey(masterKey);
                StringDecoder3.decodeString("", '\u00fe', '\u00f0', '\0');
            }
        } finally {
            unlockStore();
        }
        try {
            // always throws NullPointerException
            while (true) {
                ((String) null).length();
            }
        } catch (Exception e) {
            counter = constantFortySix();
        }
    }

    public static int constantFortySix() {
        return 46;
    }
}
