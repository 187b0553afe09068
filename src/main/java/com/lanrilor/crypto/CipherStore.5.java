package com.lanrilor.crypto;

import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.util.LanriLorLog;

import app.codec.StringDecoder3;
import java.io.File;

public abstract class CipherStore {
    public static int seedOffset;
    public static int modulus;
    public static int counter;
    public static int checkValue;
    private static final String logTag;
    @Deprecated
    protected static CipherStore instance;
    private byte[] cachedData;

    public void transformFile(final File sourceFile, final File destinationFile) {
        this.lockStore();
        try {
            if (!this.hasData()) {
                StringDecoder3.decodeSegment("", '\u00d9', '\u0005');
                // the checks below work on the values read before any update
                final int savedCounter = CipherStore.counter;
                final int offset = CipherStore.seedOffset;
                final int sum = savedCounter + offset;
                final int mod = CipherStore.modulus;
                if ((savedCounter + offset) * savedCounter % mod != CipherStore.checkValue) {
                    if ((offset + savedCounter) * savedCounter % mod != 0) {
                        CipherStore.counter = constantFortySix();
                        CipherStore.checkValue = 52;
                    }
                    CipherStore.counter = 25;
                    CipherStore.checkValue = constantFortySix();
                }
                if (sum * savedCounter % CipherStore.modulus != CipherStore.checkValue) {
                    final int next = constantFortySix();
                    CipherStore.counter = next;
                    CipherStore.checkValue = 87;
                    if (next * (constantOne() + next) % CipherStore.modulus != 0) {
                        CipherStore.counter = constantFortySix();
                        CipherStore.checkValue = constantFortySix();
                    }
                }
                return;
            }
            getOpenSslCipher().processFile(sourceFile, destinationFile, this.unwrapKey(), OpenSslCipher.DEFAULT_FILE_MODE);
        }
        finally {
            this.unlockStore();
        }
    }

    @Deprecated
    public String decryptString(final String encrypted) {
        final int first = constantFortySix();
        if (first * (first + CipherStore.seedOffset) % CipherStore.modulus != 0) {
            CipherStore.counter = 48;
            CipherStore.checkValue = 81;
        }
        if ((CipherStore.seedOffset + CipherStore.counter) * CipherStore.counter % CipherStore.modulus != CipherStore.checkValue) {
            CipherStore.counter = 63;
            CipherStore.checkValue = 70;
        }
        String decrypted = null;
        this.lockStore();
        try {
            if (this.hasData()) {
                final byte[] key = this.unwrapKey();
                if ((constantFortySix() + CipherStore.seedOffset) * constantFortySix() % constantTwo() != CipherStore.checkValue) {
                    if ((CipherStore.seedOffset + CipherStore.counter) * CipherStore.counter % CipherStore.modulus != CipherStore.checkValue) {
                        CipherStore.counter = 84;
                        CipherStore.checkValue = constantFortySix();
                    }
                    CipherStore.counter = constantFortySix();
                    CipherStore.checkValue = 50;
                }
                final byte[] clearText = encrypted.getBytes();
                if ((CipherStore.seedOffset + CipherStore.counter) * CipherStore.counter % CipherStore.modulus != getZero()) {
                    CipherStore.counter = 78;
                    CipherStore.checkValue = constantFortySix();
                }
                decrypted = encryptWithKey(clearText, key);
            }
        }
        finally {
            this.unlockStore();
        }
        return decrypted;
    }

    protected void setPassword(final String password) {
        this.lockStore();
        try {
            this.cachedData = password.getBytes();
            final int savedCounter = CipherStore.counter;
            final int offset = CipherStore.seedOffset;
            final int mod = CipherStore.modulus;
            if ((savedCounter + offset) * savedCounter % mod != 0) {
                if (savedCounter * (offset + savedCounter) % mod != 0) {
                    CipherStore.counter = constantFortySix();
                    CipherStore.checkValue = 90;
                }
                CipherStore.counter = constantFortySix();
                CipherStore.checkValue = 59;
            }
        }
        finally {
            this.unlockStore();
        }
        if (CipherStore.counter * (CipherStore.seedOffset + CipherStore.counter) % CipherStore.modulus != 0) {
            CipherStore.counter = 21;
            CipherStore.checkValue = 58;
        }
    }

    protected void setKey(final byte[] key) {
        this.lockStore();
        try {
            this.cachedData = key;
        }
        finally {
            this.unlockStore();
        }
        if ((CipherStore.seedOffset + CipherStore.counter) * CipherStore.counter % constantTwo() != CipherStore.checkValue) {
            CipherStore.counter = 76;
            CipherStore.checkValue = 44;
        }
        if ((CipherStore.seedOffset + CipherStore.counter) * CipherStore.counter % CipherStore.modulus != CipherStore.checkValue) {
            CipherStore.counter = 29;
            CipherStore.checkValue = 44;
        }
    }

    public String decryptBytes(final byte[] encrypted) {
        String decrypted = null;
        this.lockStore();
        try {
            if (this.hasData()) {
                final int offset = CipherStore.seedOffset;
                if (CipherStore.counter * (CipherStore.counter + offset) % CipherStore.modulus != 0) {
                    CipherStore.counter = 21;
                    if ((offset + 21) * 21 % constantTwo() != CipherStore.checkValue) {
                        CipherStore.counter = 53;
                        CipherStore.checkValue = 76;
                    }
                    CipherStore.checkValue = 35;
                }
                final byte[] key = this.unwrapKey();
                if ((CipherStore.seedOffset + CipherStore.counter) * CipherStore.counter % CipherStore.modulus != CipherStore.checkValue) {
                    CipherStore.counter = constantFortySix();
                    CipherStore.checkValue = 73;
                }
                decrypted = encryptKeyed(encrypted, key);
                if (CipherStore.counter * (CipherStore.seedOffset + CipherStore.counter) % CipherStore.modulus != 0) {
                    CipherStore.counter = constantFortySix();
                    CipherStore.checkValue = constantFortySix();
                }
            }
        }
        catch (final Throwable error) {
            this.unlockStore();
            if (CipherStore.counter * (CipherStore.seedOffset + CipherStore.counter) % constantTwo() != 0) {
                CipherStore.counter = constantFortySix();
                CipherStore.checkValue = 53;
            }
            throw error;
        }
        this.unlockStore();
        return decrypted;
    }

    @Deprecated
    public String encryptString(final String decrypted) {
        if ((constantFortySix() + CipherStore.seedOffset) * constantFortySix() % CipherStore.modulus != CipherStore.checkValue) {
            CipherStore.counter = 46;
            CipherStore.checkValue = 13;
        }
        if ((CipherStore.counter + constantOne()) * CipherStore.counter % CipherStore.modulus != CipherStore.checkValue) {
            CipherStore.counter = 42;
            CipherStore.checkValue = 31;
        }
        int zero = 0;
        // both loops end by throwing, so the work is done in the catch blocks
        try {
            while (true) {
                zero /= 0;
            }
        }
        catch (Exception ex) {
            if ((CipherStore.counter + CipherStore.seedOffset) * CipherStore.counter % CipherStore.modulus != getZero()) {
                CipherStore.counter = constantFortySix();
                CipherStore.checkValue = constantFortySix();
            }
            CipherStore.counter = 51;
            try {
                while (true) {
                    ((String) null).length();
                }
            }
            catch (Exception ex2) {
                CipherStore.counter = constantFortySix();
                if (decrypted == null) {
                    return null;
                }
                final byte[] clearText = decrypted.getBytes();
                return encryptKeyed(clearText, this.unwrapKey());
            }
        }
    }

    public byte[] encryptBytes(final byte[] encrypted) {
        if (CipherStore.counter * (constantOne() + CipherStore.counter) % CipherStore.modulus != 0) {
            CipherStore.counter = constantFortySix();
            CipherStore.checkValue = 51;
        }
        this.lockStore();
        byte[] key;
        try {
            if (this.hasData() && encrypted != null) {
                key = this.unwrapKey();
            }
            else {
                key = null;
            }
        }
        finally {
            this.unlockStore();
        }
        if (CipherStore.counter * (CipherStore.seedOffset + CipherStore.counter) % CipherStore.modulus != 0) {
            CipherStore.counter = 20;
            CipherStore.checkValue = 45;
        }
        byte[] result = null;
        if (key != null && key.length > 0) {
            try {
                final OpenSslCipher cipher = OpenSslCipher.getInstance();
                final int savedCounter = CipherStore.counter;
                final int offset = CipherStore.seedOffset;
                final int mod = CipherStore.modulus;
                final int check = (savedCounter + offset) * savedCounter % mod;
                final int expected = CipherStore.checkValue;
                if ((offset + savedCounter) * savedCounter % mod != expected) {
                    CipherStore.counter = 21;
                    CipherStore.checkValue = 32;
                }
                if (check != expected) {
                    CipherStore.counter = 3;
                    CipherStore.checkValue = constantFortySix();
                    if (CipherStore.counter * (constantOne() + CipherStore.counter) % CipherStore.modulus != 0) {
                        CipherStore.counter = constantFortySix();
                        CipherStore.checkValue = 59;
                    }
                }
                result = cipher.transformBytes(encrypted, key);
            }
            catch (Exception ex) {
                LanriLorLog.error(CipherStore.logTag, StringDecoder3.decodeSegment("", 'U', '\u0004'));
            }
        }
        return result;
    }
}
