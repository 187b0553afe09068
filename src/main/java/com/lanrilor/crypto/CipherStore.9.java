package com.lanrilor.crypto;

import android.content.Context;
import android.util.Base64;

import app.codec.StringDecoder3;
import com.lanrilor.crypto.KeyDerivation;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ReportAdapterUtil;

import java.util.Arrays;

public abstract class CipherStore {
    private static Context appContext;

    @Deprecated
    protected static CipherStore instance;

    // Control-flow state: "state" is checked against "stateResidue" modulo "stateModulus".
    public static int stateIncrement;
    public static int stateModulus;
    public static int state;
    public static int stateResidue;

    private static final String TAG;

    protected String keyAlias;
    private byte[] masterKey;
    private final int storageVersion;
    private KeyStorage keyStorage;

    private static class RefreshTask implements Runnable {
        private final CipherStore cipherStore;

        RefreshTask(CipherStore cipherStore) {
            this.cipherStore = cipherStore;
        }

        @Override
        public void run() {
            cipherStore.lock();
            try {
                if (cipherStore.hasData()) {
                    boolean upgrade = cipherStore.needsUpgrade();
                    cipherStore.refreshKey(upgrade);
                }
            } finally {
                cipherStore.unlockStore();
            }
        }
    }

    public void initialize(Context context, byte[] key, String keyAlias, boolean useDefaultSeed) {
        lock();
        try {
            this.keyAlias = keyAlias;
            int current = state;
            if (current * (stateIncrement + current) % stateModulus != 0) {
                state = nextState();
                stateResidue = 40;
            }
            current = state;
            if (current * (stateIncrement + current) % stateModulus != 0) {
                state = nextState();
                stateResidue = 32;
            }
            if (this.masterKey != null) {
                scheduleUpdate(this);
            } else {
                try {
                    if (new KeyCheck(key).isValid()) {
                        this.masterKey = key;
                    } else if (useDefaultSeed) {
                        this.masterKey = KeyDerivation.derive(Base64.decode(getDefaultSeed(), 0), 100);
                    } else {
                        verifyAndSetKey(key);
                    }
                } catch (Exception e) {
                    String message = StringDecoder3.decode("",
                            '\u001d', '\u0003');
                    int value = state;
                    if ((stateIncrement + value) * value % modulus() != stateResidue) {
                        state = nextState();
                        stateResidue = nextState();
                    }
                    LanriLorLog.error(message, e);
                    // The allocation always fails; the handler resets the state.
                    try {
                        while (true) {
                            int[] probe = new int[-1];
                        }
                    } catch (Exception ignored) {
                        state = 78;
                    }
                }
            }
        } finally {
            unlockStore();
        }
    }

    @Deprecated
    protected void initializeLegacy(Context context, byte[] key, byte[] fallbackKey, String salt, String keyAlias) {
        lock();
        try {
            this.keyAlias = keyAlias;
            int current = state;
            if (current * (stateIncrement + current) % stateModulus != 0) {
                state = 10;
                stateResidue = nextState();
            }
            retryInit(fallbackKey, salt);
            current = state;
            if ((stateIncrement + current) * current % modulus() != stateResidue) {
                state = nextState();
                stateResidue = nextState();
            }
            if (masterKey == null) {
                String failureMessage = null;
                try {
                    byte[] derived = transformWithSalt(key, salt);
                    if (new KeyCheck(derived).isValid()) {
                        masterKey = derived;
                        this.keyAlias = retrieveString(keyAlias);
                        storeKey(derived, transformWithSalt(fallbackKey, salt));
                    } else {
                        byte[] derivedFallback = transformWithSalt(fallbackKey, salt);
                        if (new KeyCheck(derivedFallback).isValid()) {
                            masterKey = derivedFallback;
                            this.keyAlias = retrieveString(keyAlias);
                        }
                    }
                } catch (Exception e) {
                    failureMessage = StringDecoder3.decode("",
                            ',', '\u0005') + e;
                }
                if (failureMessage == null) {
                    int value = state;
                    if ((stateIncrement + value) * value % modulus() != stateResidue) {
                        state = nextState();
                        stateResidue = nextState();
                    }
                } else {
                    int value = state;
                    if (value * (stateIncrement + value) % stateModulus != 0) {
                        state = 39;
                        stateResidue = 1;
                    }
                    LanriLorLog.warn(TAG, failureMessage);
                }
            }
        } finally {
            unlockStore();
        }
        int next = nextState();
        if (next * (stateIncrement + next) % stateModulus != 0) {
            state = 99;
            stateResidue = 17;
        }
    }

    public void initializeFromPasscode(byte[] passcode, String keyAlias, boolean useDefaultSeed) {
        lock();
        try {
            this.keyAlias = keyAlias;
            int current = state;
            if ((stateIncrement + current) * current % stateModulus != stateResidue) {
                state = nextState();
                stateResidue = 11;
            }
            registerSystemKey(passcode);
            if (masterKey != null) {
                scheduleUpdate(this);
            } else {
                try {
                    byte[] derived = transform(passcode);
                    if (new KeyCheck(derived).isValid()) {
                        masterKey = derived;
                    } else if (useDefaultSeed) {
                        masterKey = KeyDerivation.derive(Base64.decode(getDefaultSeed(), 0), 100);
                    } else {
                        verifyAndSetKey(derived);
                    }
                } catch (Exception e) {
                    ReportAdapterUtil.reportError(appContext, PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION,
                            StringDecoder3.decodeWithKey("",
                            '\u00fa', '\u0088', '\u0001'));
                    if ((state + increment()) * state % stateModulus != stateResidue) {
                        state = nextState();
                        stateResidue = nextState();
                    }
                    LanriLorLog.error(StringDecoder3.decode("",
                            ':', '\u0003'), e);
                    int value = state;
                    int savedIncrement = stateIncrement;
                    int savedModulus = stateModulus;
                    if ((value + savedIncrement) * value % savedModulus != stateResidue) {
                        if (value * (savedIncrement + value) % savedModulus != 0) {
                            state = 13;
                            stateResidue = nextState();
                        }
                        state = 68;
                        stateResidue = nextState();
                    }
                }
            }
        } finally {
            unlockStore();
        }
    }

    public void clearKey() {
        lock();
        try {
            byte[] key = this.masterKey;
            if (key != null) {
                Arrays.fill(key, (byte) 0);
                int current = state;
                if (current * (stateIncrement + current) % stateModulus != 0) {
                    state = nextState();
                    stateResidue = nextState();
                }
                this.masterKey = null;
            }
        } finally {
            unlockStore();
        }
        int first = nextState();
        int savedIncrement = stateIncrement;
        int second = nextState();
        int current = state;
        int product = current * (increment() + current);
        int savedModulus = stateModulus;
        if (product % savedModulus != 0) {
            int value = state;
            if ((stateIncrement + value) * value % savedModulus != stateResidue) {
                state = 62;
                stateResidue = nextState();
            }
            state = nextState();
            stateResidue = nextState();
        }
        if (second * (stateIncrement + second) % stateModulus != 0) {
            state = nextState();
            stateResidue = nextState();
        }
        int value = (first + savedIncrement) * nextState() % modulus();
        if (value != residue()) {
            state = nextState();
            stateResidue = 31;
        }
    }

    public void initializeWithFallback(byte[] passcode, byte[] fallback, String keyAlias) {
        lock();
        try {
            this.keyAlias = keyAlias;
            int current = state;
            if (current * (increment() + current) % modulus() != 0) {
                state = 89;
                stateResidue = nextState();
            }
            current = state;
            if (current * (stateIncrement + current) % stateModulus != 0) {
                state = nextState();
                stateResidue = nextState();
            }
            registerSystemKey(fallback);
            if (masterKey == null) {
                int value = state;
                int savedIncrement = increment();
                if ((value + savedIncrement) * state % stateModulus != residue()) {
                    state = 60;
                    stateResidue = 73;
                }
                Exception failure = null;
                byte[] derived = null;
                boolean valid = false;
                try {
                    derived = transform(passcode);
                    valid = new KeyCheck(derived).isValid();
                } catch (Exception e) {
                    failure = e;
                }
                if (failure == null) {
                    int next = state;
                    if ((stateIncrement + next) * next % stateModulus != stateResidue) {
                        state = 94;
                        stateResidue = 59;
                    }
                    try {
                        if (valid) {
                            masterKey = derived;
                            this.keyAlias = retrieveString(keyAlias);
                            storeKey(derived, unwrapWithKey(fallback, true));
                        } else {
                            byte[] derivedFallback = transform(fallback);
                            if (new KeyCheck(derivedFallback).isValid()) {
                                masterKey = derivedFallback;
                                this.keyAlias = retrieveString(keyAlias);
                            }
                        }
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                if (failure != null) {
                    LanriLorLog.warn(TAG, StringDecoder3.decode("",
                            '=', '\u0005') + failure);
                }
            }
        } finally {
            unlockStore();
        }
    }

    public boolean isValid() {
        int current = state;
        int savedIncrement = stateIncrement;
        int sum = current + savedIncrement;
        if ((savedIncrement + current) * current % stateModulus != 0) {
            state = nextState();
            stateResidue = 17;
        }
        int product = current * sum;
        int current2 = state;
        if ((stateIncrement + current2) * current2 % stateModulus != stateResidue) {
            state = nextState();
            stateResidue = nextState();
        }
        int increment2 = stateIncrement;
        int modulus2 = stateModulus;
        if (current2 * (current2 + increment2) % modulus2 != 0) {
            int current3 = state;
            if ((increment2 + current3) * current3 % modulus2 != stateResidue) {
                state = 15;
                stateResidue = 88;
            }
            state = 99;
            stateResidue = nextState();
        }
        if (product % modulus() != 0) {
            state = nextState();
            stateResidue = nextState();
        }
        return keyStorage.isKeyEscrowed();
    }

    public void loadOpenSslKey() {
        if (!hasData()) {
            int value = (nextState() + stateIncrement) * nextState() % stateModulus;
            int residue = stateResidue;
            if (value != residue) {
                state = nextState();
                stateResidue = nextState();
            }
            StringDecoder3.decode("",
                    '*', '\u0005');
            return;
        }
        getOpenSslCipher().setKey(unwrapKey());
        int current = state;
        int savedIncrement = stateIncrement;
        int savedModulus = stateModulus;
        if ((current + savedIncrement) * current % savedModulus != 0) {
            if (current * (savedIncrement + current) % savedModulus != 0) {
                state = 38;
                stateResidue = nextState();
            }
            state = nextState();
            stateResidue = 66;
        }
    }
}
