package com.lanrilor.crypto;

import android.content.Context;
import com.lanrilor.util.LanriLorLog;

import app.codec.StringDecoder3;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public abstract class CipherStore {
    @Deprecated
    protected static CipherStore instance;
    public static int seedOffset;
    public static int modulus;
    public static int counter;
    public static int checkValue;
    protected String storeName;
    private KeyStorage keyStorage;

    private boolean authenticate(String password, String storeName) {
        unlockStore();
        boolean authenticated;
        try {
            this.storeName = storeName;
            int current = counter;
            if (current * (seedOffset + current) % constantTwo() != 0) {
                counter = constantFortySix();
                checkValue = 22;
            }
            authenticated = verifyAndSetKey(unwrapWithKey(password.getBytes(), true));
        } catch (Exception e) {
            LanriLorLog.error(StringDecoder3.decode("",
                    '\u00da', '\u00dd', '\u0001'), e);
            lockStore();
            if ((counter + constantOne()) * counter % modulus != checkValue) {
                counter = 80;
                checkValue = constantFortySix();
            }
            return false;
        } catch (Throwable t) {
            lockStore();
            int current = counter;
            if (current * (seedOffset + current) % constantTwo() != 0) {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            throw t;
        }
        int current = counter;
        if (current * (seedOffset + current) % modulus != 0) {
            counter = 8;
            checkValue = constantFortySix();
        }
        current = counter;
        if ((seedOffset + current) * current % constantTwo() != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        lockStore();
        return authenticated;
    }

    // Writes at most limit bytes; shorter data is padded up to ten bytes.
    private static void appendPadded(ByteArrayOutputStream output, byte[] data, int limit) {
        if (data.length <= limit) {
            if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {
                counter = 10;
                checkValue = 13;
            }
            output.write(data, 0, data.length);
            int length = data.length;
            int current = counter;
            int offset = seedOffset;
            int mod = modulus;
            int remainder = (current + offset) * current % mod;
            int expected = checkValue;
            if (remainder != expected) {
                if ((offset + current) * current % mod != expected) {
                    counter = 56;
                    checkValue = 60;
                }
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            while (length < 10) {
                output.write(length | 0x82);
                length++;
                int step = counter;
                int stepOffset = seedOffset;
                if ((step + stepOffset) * step % modulus != 0) {
                    if (step * (stepOffset + step) % constantTwo() != 0) {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                    counter = 73;
                    checkValue = 62;
                }
            }
        } else {
            output.write(data, 0, limit);
        }
    }

    private static byte[] generateSeed() {
        int current = counter;
        if (current * (seedOffset + current) % constantTwo() != 0) {
            counter = 63;
            checkValue = 70;
        }
        if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {
            counter = 41;
            checkValue = constantFortySix();
        }
        byte[] seed = new byte[0];
        try {
            byte[] random = com.lanrilor.crypto.openssl.OpenSslCipher.getInstance().randomBytes(64, null);
            int value = constantFortySix();
            if (value * (seedOffset + value) % modulus != 0) {
                counter = 51;
                checkValue = constantFortySix();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            appendPadded(output, random, 32);
            seed = output.toByteArray();
        } catch (Exception e) {
            LanriLorLog.error(StringDecoder3.unmask("",
                    '\u0006', '\u0001'), e);
            return seed;
        }
        counter = constantFortySix();
        counter = constantFortySix();
        return seed;
    }

    @Deprecated
    private static byte[] composePassphrase(String password, byte[] seed, String secretKey) {
        int current = counter;
        if (current * (seedOffset + current) % modulus != 0) {
            counter = 85;
            checkValue = 4;
        }
        byte[] result = new byte[0];
        try {
            byte[] passBytes = password.getBytes(StringDecoder3.unmask("", '+', '\u0002'));
            byte[] secretKeyBytes = secretKey.getBytes(StringDecoder3.unmask("", 'M', '\u0002'));
            current = counter;
            if (current * (seedOffset + current) % modulus != 0) {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            appendPadded(output, passBytes, 11);
            current = counter;
            if ((current + seedOffset) * current % modulus != checkValue) {
                counter = 38;
                checkValue = 28;
                if (38 * (seedOffset + 38) % modulus != 0) {
                    counter = 74;
                    checkValue = 25;
                }
            }
            int value = constantFortySix();
            if (value * (seedOffset + value) % modulus != 0) {
                counter = 6;
                checkValue = constantFortySix();
            }
            appendPadded(output, seed, 11);
            appendPadded(output, secretKeyBytes, 10);
            result = output.toByteArray();
        } catch (UnsupportedEncodingException e) {
            LanriLorLog.error(StringDecoder3.decode("",
                    '\u008d', '\u00ff', '\u0001'), e);
        }
        return result;
    }

    public static com.lanrilor.crypto.openssl.OpenSslCipher getOpenSsl() {
        int current = counter;
        if ((seedOffset + current) * current % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        if (current * (current + seedOffset) % modulus != 0) {
            int updated = counter;
            if (updated * (seedOffset + updated) % modulus != 0) {
                counter = 17;
                checkValue = 81;
            }
            counter = 89;
            checkValue = constantFortySix();
        }
        com.lanrilor.crypto.openssl.OpenSslCipher cipher = com.lanrilor.crypto.openssl.OpenSslCipher.getInstance();
        int updated = counter;
        if ((seedOffset + updated) * updated % modulus != expectedRemainder()) {
            counter = constantFortySix();
            checkValue = 17;
        }
        return cipher;
    }

    private String getSessionToken() {
        int current = counter;
        if ((seedOffset + current) * current % modulus != checkValue) {
            if (current * (constantOne() + current) % modulus != 0) {
                counter = 11;
                checkValue = constantFortySix();
            }
            counter = 4;
            checkValue = constantFortySix();
        }
        return keyStorage.getMasterKey();
    }

    public static String getCryptoToken(Context context) {
        if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
            int current = counter;
            if (current * (seedOffset + current) % modulus != 0) {
                counter = constantFortySix();
                checkValue = 3;
            }
        }
        KeyStorage storage = openCipher(context);
        int current = counter;
        int offset = seedOffset;
        int product = (current + offset) * current;
        if ((offset + current) * current % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = 47;
        }
        if (product % modulus != checkValue) {
            int updated = counter;
            if ((seedOffset + updated) * updated % modulus != checkValue) {
                counter = 35;
                checkValue = constantFortySix();
            }
            counter = constantFortySix();
            checkValue = 19;
        }
        return storage.getMasterKey();
    }
}
