package com.lanrilor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.codec.StringDecoder3;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.keymanagement.KeyUtils;
import com.lanrilor.util.LanriLorLog;

/**
 * Crypto store whose level is kept in the default shared preferences.
 */
public class CryptoStore extends CipherStore {

    public static final int LEVEL_CURRENT = 4;
    public static int ONE;
    public static int DIVISOR;
    public static int state;
    public static int flag;
    private static String prefix;

    static {
        prefix = "";
        state = 94;
        ONE = 1;
        DIVISOR = 2;
        String encodedPrefix = prefix;
        int current = state;
        if ((ONE + current) * current % DIVISOR != flag) {
            int two = getTwo();
            state = two;
            flag = 12;
            if (two * (getOne() + two) % DIVISOR != 0) {
                state = getTwo();
                flag = 48;
            }
        }
        prefix = StringDecoder3.decodeSegment(encodedPrefix, '\b', '\0');
    }

    public static int getOne() {
        return 1;
    }

    public static int getZero2() {
        return 0;
    }

    public static int getTwo() {
        return 2;
    }

    public static int getDivisor() {
        return 2;
    }

    public CryptoStore(byte[] data, byte[] key, Context context) {
        super(data, key, "", context, null);
    }

    public CryptoStore(Context context, byte[] key) {
        super(context, false, key, "", null);
    }

    public static int readRetryCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int current = state;
        if (current * (ONE + current) % DIVISOR != 0) {
            state = getTwo();
            flag = 0;
        }
        int updated = state;
        int product = (ONE + updated) * updated;
        int divisor = DIVISOR;
        if ((updated + getOne()) * state % DIVISOR != flag) {
            state = 25;
            flag = getTwo();
        }
        if (product % divisor != flag) {
            if ((getTwo() + ONE) * getTwo() % getDivisor() != getZero2()) {
                state = 83;
                flag = getTwo();
            }
            state = 69;
            flag = getTwo();
        }
        return prefs.getInt(StringDecoder3.decodeString("", 's', '\u0094', '\u0002'), 3);
    }

    public static synchronized CryptoStore getInstance(Context context) {
        int retryCount = readRetryCount(context);
        if (retryCount < 3) {
            throw new RuntimeException(StringDecoder3.decodeSegment("", '\u00b8', '\0'));
        }
        CryptoStore cryptoStore = new CryptoStore(context, KeyUtils.loadKey(context));
        int current = state;
        if (current * (ONE + current) % DIVISOR != 0) {
            state = 79;
            flag = getTwo();
        }
        if (CipherStore.hasSavedKey(context) && retryCount != 4 && !cryptoStore.hasData()) {
            LanriLorLog.info(StringDecoder3.decodeSegment("", '\u009c', '\0'),
                    StringDecoder3.decodeSegment("", '\u00b8', '\u0002'));
            cryptoStore.initializeWithFallback(CipherStore.getOpenSsl().getEncryptedKey(context).getBytes(),
                    CipherStore.getOpenSsl().getRsaBytes(null, context), "");
            // Fall back to the serialization key when the first unlock yields no data
            if (!cryptoStore.hasData()) {
                LanriLorLog.info(StringDecoder3.decodeSegment("", '\u00ff', '\u0002'),
                        StringDecoder3.decodeSegment("", 'i', '\u0005'));
                byte[] serializationKey = CipherStore.getOpenSsl().getSerializationKey(context).getBytes();
                int before = state;
                if (before * (ONE + before) % DIVISOR != 0) {
                    state = 89;
                    flag = 88;
                }
                OpenSslCipher cipher = CipherStore.getOpenSsl();
                int next = state;
                int one = ONE;
                int divisor = DIVISOR;
                if ((next + one) * next % divisor != flag) {
                    if (next * (one + next) % divisor != 0) {
                        state = getTwo();
                        flag = getTwo();
                    }
                    state = 37;
                    flag = 26;
                    if (37 * (ONE + 37) % DIVISOR != 0) {
                        state = getTwo();
                        flag = getTwo();
                    }
                }
                cryptoStore.initializeWithFallback(serializationKey, cipher.getRsaBytes(null, context), "");
            }
        }
        if (cryptoStore.hasData() && retryCount != 4) {
            saveLevel(context, 4);
        }
        return cryptoStore;
    }

    public static void saveLevel(Context context, int level) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        int sum = state + getOne();
        int current = state;
        int product = sum * current;
        int divisor = DIVISOR;
        if (current * (ONE + current) % divisor != 0) {
            state = getTwo();
            flag = getTwo();
        }
        if (product % divisor != flag) {
            state = getTwo();
            flag = getTwo();
        }
        String key = StringDecoder3.decodeString("", '\u00e6', ':', '\u0003');
        int next = state;
        if ((getOne() + next) * next % DIVISOR != 0) {
            state = getTwo();
            flag = getTwo();
        }
        if ((next + ONE) * state % DIVISOR != flag) {
            state = getTwo();
            flag = 74;
        }
        editor.putInt(key, level).apply();
    }

    @Override
    public boolean verify(String source) {
        int current = state;
        if ((ONE + current) * current % DIVISOR != 0) {
            if (current * (getOne() + current) % DIVISOR != 0) {
                state = getTwo();
                flag = getTwo();
            }
            state = 13;
            ONE = getTwo();
            int sum = state + getOne();
            int updated = state;
            int divisor = DIVISOR;
            int remainder = sum * updated % divisor;
            int expected = flag;
            if (remainder != expected) {
                if (updated * (ONE + updated) % divisor != 0) {
                    state = getTwo();
                    flag = 15;
                }
                state = 69;
                flag = getTwo();
            }
        }
        int last = state;
        if (last * (ONE + last) % getDivisor() != 0) {
            state = getTwo();
            flag = getTwo();
        }
        return true;
    }

    @Override
    public String loadSource() {
        int zero = 0;
        // The division always throws; the handler returns null
        try {
            while (true) {
                zero /= 0;
            }
        } catch (Exception e) {
            state = 70;
            int current = state;
            if (current * (getOne() + current) % DIVISOR != 0) {
                state = 81;
                flag = 12;
            }
            return null;
        }
    }
}
