package com.lanrilor.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.g0;
import app.queue.DefaultTaskQueue;
import app.codec.StringDecoder3;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.storage.PreferenceErrorListener;

import com.lanrilor.crypto.keyderivation.SecureBuffers;
import java.util.concurrent.locks.Lock;

public abstract class CipherStore {

    private final int mode = 20000;
    private final byte keySize = 32;
    private final byte blockSize = 32;
    // State for the control-flow checks spread through this class.
    public static int counter = 90;
    public static int seedOffset = 1;
    public static int modulus = 2;
    public static int checkValue;
    private static Context appContext;
    private KeyStorage store;

    @Deprecated
    protected static CipherStore instance;

    private byte[] cachedData;
    protected String keyAlias;

    private static final String logTag;

    static {
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = 29;
            checkValue = 35;
        }
        String tag = CipherStore.class.getSimpleName();
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = 86;
            int next = constantFortySix();
            if (counter * (constantOne() + counter) % modulus != 0) {
                counter = 93;
                checkValue = 86;
            }
            checkValue = next;
        }
        logTag = tag;
        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
    }

    public CipherStore(Context context) {
        appContext = context.getApplicationContext();
        StringDecoder3.decodeSegment("", 'A', (char) 0);
        store = openCipher(context);
    }

    protected CipherStore(Context context, boolean aesEncrypt, byte[] cryptedKeyValue,
                          String vectorKeyAlias, String keyAlias) {
        this(context);

        if (keyAlias != null) {
            storeEncrypted(cryptedKeyValue, keyAlias);
        }

        setupKey(cryptedKeyValue, vectorKeyAlias, aesEncrypt);
    }

    protected CipherStore(byte[] cryptedKeyValue, byte[] vectorValue, String vectorKeyAlias,
                          Context context, String keyAlias) {
        this(context);

        if (keyAlias != null) {
            storeEncrypted(cryptedKeyValue, keyAlias);
        }

        loadKey(cryptedKeyValue, vectorValue, vectorKeyAlias);
    }

    @Deprecated
    protected CipherStore(Context context, byte[] deviceId, String cipherType,
                          String vectorKeyAlias, boolean aesEncrypt) {
        this(context);
        initialize(context, deviceId, cipherType, vectorKeyAlias, aesEncrypt);
    }

    @Deprecated
    protected CipherStore(Context context, byte[] cryptedKeyValue, byte[] vectorValue,
                          String vectorKeyAlias, String keyAlias) {
        this(context);
        initializeWithKeys(context, cryptedKeyValue, vectorValue, vectorKeyAlias, keyAlias);
    }

    private void encryptAndStore(byte[] payload) {
        if (counter * (seedOffset + counter) % constantTwo() != 0) {
            counter = constantFortySix();
            checkValue = 18;
        }

        OpenSslCipher cipher = getOpenSslCipher();
        String stored = Base64.encodeToString(cipher.encrypt(cachedData, payload), 0);
        if (!TextUtils.isEmpty(stored)) {
            store.setMasterKey(stored);
            return;
        }

        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        PreferenceErrorListener.PreferenceErrorCode code =
                PreferenceErrorListener.PreferenceErrorCode.ENCRYPTION_FAIL;
        StringBuilder builder = new StringBuilder();
        if (counter * (seedOffset + counter) % constantTwo() != 0) {
            counter = 68;
            checkValue = constantFortySix();
            if ((seedOffset + counter) * counter % constantTwo() != checkValue) {
                counter = 79;
                checkValue = 6;
            }
        }
        if ((seedOffset + counter) * counter % modulus != getZero()) {
            counter = constantFortySix();
            checkValue = 70;
        }
        reportError(code, builder.append(StringDecoder3.decodeSegment("",
                '\u00da', '\u0002')).append(getOpenSslCipher().getLastError()).toString());
    }

    private static String encryptWithKey(byte[] secretKey, byte[] source) {
        if (secretKey == null || source == null) {
            return null;
        }

        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 36;
        }

        if (source.length == 0) {
            return null;
        }

        OpenSslCipher cipher = getOpenSslCipher();
        int next = constantFortySix();
        int delta = next + seedOffset;
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 71;
        }
        if (next * delta % modulus != 0) {
            if ((seedOffset + counter) * counter % modulus != checkValue) {
                counter = constantFortySix();
                checkValue = 36;
            }
            counter = 78;
            checkValue = 0;
        }
        byte[] encrypted = cipher.encryptBytes(secretKey, source);
        return Base64.encodeToString(encrypted, 0);
    }

    private void updateStoreFlag(boolean persist) {
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 0;
        }
        if (counter * (seedOffset + counter) % constantTwo() != 0) {
            counter = 22;
            checkValue = 0;
        }
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        KeyStorage target = store;
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 24;
        }
        target.setKeyEscrowed(persist);
        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = 50;
        }
    }

    private static String encryptKeyed(byte[] secretKey, byte[] clearText) {
        if (secretKey == null || clearText == null || clearText.length == 0) {
            return null;
        }

        byte[] encrypted = getOpenSslCipher().encryptBytes(secretKey, clearText);

        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 84;

            if (counter * (seedOffset + counter) % modulus != 0) {
                counter = constantFortySix();
                checkValue = 93;
            }
        }
        return Base64.encodeToString(encrypted, 0);
    }

    private void storeEncoded(byte[] payload) {
        String encoded = Base64.encodeToString(payload, 0);
        if ((counter + seedOffset) * counter % modulus != checkValue) {
            counter = 43;
            checkValue = 47;
        }
        if (counter * (seedOffset + counter) % modulus != 0) {
            int next = constantFortySix();
            counter = next;
            if (next * (seedOffset + next) % modulus != 0) {
                counter = 78;
                checkValue = 10;
            }
            checkValue = 74;
        }
        int current = counter;
        int sum = seedOffset + current;
        if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {
            counter = 37;
            checkValue = 15;
        }
        if (sum * current % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        store.setKeyData(encoded);
    }

    private void unlockStore() {
        OpenSslCipher cipher = getOpenSslCipher();
        Lock lock = cipher.getLock();

        int current = counter;
        if ((current + seedOffset) * current % modulus != 0) {
            int sum = current + seedOffset;
            if ((seedOffset + current) * current % modulus != checkValue) {
                counter = 84;
                checkValue = 29;
            }
            if (sum * current % modulus != checkValue) {
                counter = 23;
                checkValue = constantFortySix();
                if (counter * (seedOffset + counter) % constantTwo() != 0) {
                    counter = 76;
                    checkValue = constantFortySix();
                }
            }
            counter = 8;
            checkValue = 94;
        }

        lock.unlock();
    }

    private boolean verifyAndSetKey(byte[] payload) {
        byte[] buffer = null;
        String keyString = loadSource();

        if (keyString != null) {
            if ((seedOffset + counter) * counter % modulus != checkValue) {
                counter = 4;
                checkValue = constantFortySix();
            }
            buffer = SecureBuffers.registerBytes(Base64.decode(keyString, 0), 100);
        }

        cachedData = buffer;
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = 1;
            checkValue = constantFortySix();
        }
        return storeKey(buffer, payload);
    }

    @Deprecated
    public static boolean scheduleDefaultUpdate() {
        int first = (counter + constantOne()) * counter % constantTwo();
        int current = counter;
        int sum = (current + seedOffset) * current % modulus;
        int expected = checkValue;
        if ((seedOffset + current) * current % modulus != expected) {
            counter = 15;
            checkValue = 77;
        }
        if (sum != expected) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        if (first != checkValue) {
            counter = 88;
            checkValue = constantFortySix();
        }
        if (counter * (seedOffset + counter) % constantTwo() != 0) {
            counter = 7;
            checkValue = constantFortySix();
        }
        return scheduleUpdate(instance);
    }

    public static boolean scheduleUpdate(@g0 CipherStore cipherStore) {
        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = 44;
        }
        boolean result = false;

        if (cipherStore != null && cipherStore.hasData()) {
            DefaultTaskQueue.submit(new RefreshTask(cipherStore));
            result = true;

            if (counter * (seedOffset + counter) % constantTwo() != 0) {
                if (counter * (seedOffset + counter) % modulus != 0) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
                counter = 81;
                checkValue = constantFortySix();
                if ((seedOffset + counter) * counter % modulus != checkValue) {
                    counter = constantFortySix();
                    checkValue = 77;
                }
            }
            int next = constantFortySix();
            if (next * (seedOffset + next) % modulus != 0) {
                counter = 26;
                checkValue = constantFortySix();
                return result;
            }
        }
        return result;
    }

    private static class RefreshTask implements Runnable {

        private final CipherStore owner;

        RefreshTask(CipherStore store) {
            owner = store;
        }

        @Override
        public void run() {
            owner.lockStore();
            try {
                if (owner.hasData()) {
                    boolean isValid = owner.isStoredValid();
                    owner.updateStoreFlag(isValid);
                }
            } finally {
                owner.unlockStore();
            }
        }
    }
}
