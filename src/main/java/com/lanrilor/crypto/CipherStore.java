package com.lanrilor.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.StringDecoder3;
import app.queue.DefaultTaskQueue;
import app.queue.TaskFuture;
import app.codec.StringDecoder;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.crypto.openssl.OpenSSLHashAlgorithms;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.RandomGenerator;
import com.lanrilor.util.ReportAdapterUtil;
import com.lanrilor.util.StringUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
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

        initializeFromPasscode(cryptedKeyValue, vectorKeyAlias, aesEncrypt);
    }

    protected CipherStore(byte[] cryptedKeyValue, byte[] vectorValue, String vectorKeyAlias,
                          Context context, String keyAlias) {
        this(context);

        if (keyAlias != null) {
            storeEncrypted(cryptedKeyValue, keyAlias);
        }

        initializeWithFallback(cryptedKeyValue, vectorValue, vectorKeyAlias);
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
        initializeLegacy(context, cryptedKeyValue, vectorValue, vectorKeyAlias, keyAlias);
    }

    private void encryptAndStore(byte[] payload) {
        if (counter * (seedOffset + counter) % constantTwo() != 0) {
            counter = constantFortySix();
            checkValue = 18;
        }

        OpenSslCipher cipher = getOpenSsl();
        String stored = Base64.encodeToString(cipher.encrypt(cachedData, payload), Base64.DEFAULT);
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
                '\u00da', '\u0002')).append(getOpenSsl().getLastError()).toString());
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

        byte[] encrypted = getOpenSsl().encryptBytes(secretKey, clearText);

        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 84;

            if (counter * (seedOffset + counter) % modulus != 0) {
                counter = constantFortySix();
                checkValue = 93;
            }
        }
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    private void storeEncoded(byte[] payload) {
        String encoded = Base64.encodeToString(payload, Base64.DEFAULT);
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
        store.setSalt(encoded);
    }

    private void unlockStore() {
        OpenSslCipher cipher = getOpenSsl();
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
            buffer = SecureBuffers.registerBytes(Base64.decode(keyString, Base64.DEFAULT), 100);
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

    public static boolean scheduleUpdate(@NonNull CipherStore cipherStore) {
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
                    boolean isValid = owner.isValid();
                    owner.updateStoreFlag(isValid);
                }
            } finally {
                owner.unlockStore();
            }
        }
    }

    protected String storeName;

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
            LanriLorLog.error(StringDecoder3.decodeString("",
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
            LanriLorLog.error(StringDecoder3.decodeSegment("",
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
            byte[] passBytes = password.getBytes(StringDecoder3.decodeSegment("", '+', '\u0002'));
            byte[] secretKeyBytes = secretKey.getBytes(StringDecoder3.decodeSegment("", 'M', '\u0002'));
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
            LanriLorLog.error(StringDecoder3.decodeString("",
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
        if ((seedOffset + updated) * updated % modulus != checkValue) {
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
        return store.getMasterKey();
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
        return new SharedPrefsKeyStorage(context);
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
        byte[] derived = decryptWithDerivedKey(key, seed);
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
        salt = SecureBuffers.registerBytes(generateSeed(), 100);
        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = 51;
        }
        storeEncoded(salt);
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
            byte[] masterKey = SecureBuffers.registerBytes(RandomGenerator.generateRandomBytes((byte) 32), 100);
            cachedData = null;
            try {
                cachedData = unwrapWithKey(key, true);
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
                clearKey();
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
                encryptAndStore(masterKey);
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

    @Deprecated
	private void initKeyStore(byte[] encPassword, String ivHex)
	{
		lockStore();
		try
		{
			byte[] keyBytes = RandomGenerator.generateRandomBytes((byte) 32);
			keyBytes = SecureBuffers.registerBytes(keyBytes, 100);
			this.cachedData = null;
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = 36;
				checkValue = 36;
			}
			try {
				this.cachedData = decryptWithDerivedKey(encPassword, ivHex);
				if ((seedOffset + counter) * counter % constantTwo() != checkValue) {
					counter = 49;
					checkValue = constantFortySix();
				}
				if ((seedOffset + counter) * counter % modulus != checkValue) {
					counter = 31;
					checkValue = 78;
				}
			} catch (Exception e) {
				LanriLorLog.error(StringDecoder3.decodeSegment("",
						'[', '\u0001'), e);
			}
			if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {

				counter = 41;
				checkValue = constantFortySix();

			}
			if (!hasData()) {
				clearKey();
				instance = null;
			} else {

				store.setVersion(2);

				if (((counter + constantOne()) * counter) % modulus != checkValue) {
					counter = 66;
					checkValue = constantFortySix();
				}

				encryptAndStore(keyBytes);
			}
		}
		finally
		{
			unlockStore();
		}
	}

    public static int getZero() {
		return 0;
	}

    private byte[] loadOrCreateKey()
	{
		byte[] key = null;
		String encodedIv = store.getVector();
		if (encodedIv.length() == 0)
		{
			key = OpenSslCipher.getInstance().generateBytes(32, null);
			byte[] safeKey = SecureBuffers.registerBytes(key, Integer.valueOf(100));
			encodedIv = Base64.encodeToString(safeKey, Base64.DEFAULT);
			store.setVector(encodedIv);
			if ((seedOffset + counter) * counter % modulus != getZero()) {
				if ((seedOffset + counter) * counter % modulus != checkValue) {
					counter = 15;
					checkValue = 8;
				}
				counter = constantFortySix();
				checkValue = constantFortySix();
			}
			return key;
		}
		if ((seedOffset + counter) * counter % modulus != 0) {
			counter = constantFortySix();
			checkValue = constantFortySix();
			int current = counter;
			int mixed = (current + constantOne()) * current % modulus;
			if (current * (constantOne() + current) % modulus != 0) {
				counter = 34;
				checkValue = constantFortySix();
			}
			if (mixed != checkValue) {
				counter = constantFortySix();
				checkValue = 8;
			}
		}
		return Base64.decode(encodedIv, Base64.DEFAULT);
	}

    private void saveKeyData(byte[] keyData)
	{
		String tokenRef = getSessionToken();
		if ((tokenRef == null) || (tokenRef.length() == 0)) {
			if ((seedOffset + counter) * counter % constantTwo() != 0) {
				counter = 79;
				checkValue = 89;
			}
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = constantFortySix();
				checkValue = constantFortySix();
				if ((seedOffset + counter) * counter % modulus != 0) {
					counter = 72;
					checkValue = 59;
				}
			}
			encryptAndStore(keyData);
		}
	}

    private void retryInit(byte[] encPassword, String ivHex)
	{
		String tokenRef = getSessionToken();
		if (tokenRef != null) {
			if (tokenRef.length() != 0) {
				return;
			}
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = 82;
				checkValue = constantFortySix();
			}
			counter = constantFortySix();
			counter = 77;
		}
		if ((seedOffset + counter) * counter % modulus != 0) {
			counter = constantFortySix();
			checkValue = constantFortySix();
		}
		initKeyStore(encPassword, ivHex);
	}

    @Deprecated
	public static void release()
	{
		CipherStore current = instance;
		if (current != null)
		{
			current.clearKey();
			synchronized (CipherStore.class)
			{
				instance = null;
			}
		}
	}

    public static void clearStore(Context context)
	{
		openCipher(context).clear();
		release();
		if ((seedOffset + counter) * counter % modulus != getZero()) {
			counter = constantFortySix();
			checkValue = 37;
		}
	}

    private static byte[] decryptData(String encryptedB64, byte[] keyBytes)
	{
		int seed = constantFortySix();
		if ((seed * (constantOne() + seed)) % modulus != 0) {
			counter = constantFortySix();
			checkValue = 48;
		}
		if ((encryptedB64 == null) || (keyBytes == null) || (keyBytes.length == 0)) {
			return null;
		}
		try {
			byte[] clearText = getOpenSsl().decrypt(encryptedB64, keyBytes);
			if (clearText != null) {
				return clearText;
			}
			PreferenceErrorListener.PreferenceErrorCode code = PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL;
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = constantFortySix();
				checkValue = constantFortySix();
			}
			reportError(code,
					new String[]{StringDecoder3.decodeString("",
							'\u00f4', 's', '\u0003')});
			int next = constantFortySix();
			if ((next * (seedOffset + next)) % constantTwo() != 0) {
				counter = constantFortySix();
				checkValue = constantFortySix();
			}
			reportError(code, new String[] { getOpenSsl().getLastError() });
			return clearText;
		} catch (Exception e) {
			String message = StringDecoder3.decodeSegment("",
					'\u001e', '\u0001');
			if ((seedOffset + counter) * counter % modulus != checkValue) {
				counter = 10;
				checkValue = constantFortySix();
			}
			LanriLorLog.error(logTag, message);
			return new byte[0];
		}
	}

    private void lockStore()
	{
		if ((seedOffset + counter) * counter % modulus != checkValue) {
			counter = constantFortySix();
			checkValue = constantFortySix();
		}
		getOpenSsl().getLock().lock();
		int previous = counter;
		if ((seedOffset + previous) * previous % modulus != checkValue) {
			counter = constantFortySix();
			checkValue = constantFortySix();
		}
		if ((previous + seedOffset) * counter % constantTwo() != checkValue) {
			if ((seedOffset + counter) * counter % constantTwo() != 0) {
				counter = constantFortySix();
				checkValue = 59;
			}
			if ((seedOffset + counter) * counter % modulus != 0) {
				counter = 36;
				checkValue = constantFortySix();
			}
			counter = 68;
			checkValue = constantFortySix();
		}
	}

    private static void reportError(PreferenceErrorListener.PreferenceErrorCode code, String... params)
	{
		if ((counter * (constantOne() + counter)) % modulus != 0) {
			counter = constantFortySix();
			checkValue = 48;
		}
		new StringBuilder()
				.append(StringDecoder3.decodeSegment("",
				'a', '\u0003')).append(code.name()).toString();

		if ((seedOffset + counter) * counter % modulus != checkValue) {
			counter = 86;
			checkValue = constantFortySix();
			if ((counter + constantOne()) * counter % modulus != checkValue) {
				counter = constantFortySix();
				checkValue = 93;
			}
		}
		if (!(appContext instanceof PreferenceErrorListener)) {
			String logMessage = StringDecoder3.decodeString("",
					'\u00aa', '\u000e', '\u0003');
			LanriLorLog.warn(logTag, logMessage);
		} else {
			if ((seedOffset + counter) * counter % modulus != checkValue) {
				counter = constantFortySix();
				checkValue = 93;
			}

			((PreferenceErrorListener) appContext).onPreferenceError(code, params);
		}
	}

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
            getOpenSsl().processFile(sourceFile, destinationFile, this.unwrapKey(), OpenSslCipher.DEFAULT_FILE_MODE);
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
                final byte[] clearText = decryptData(encrypted, key);
                if ((CipherStore.seedOffset + CipherStore.counter) * CipherStore.counter % CipherStore.modulus != getZero()) {
                    CipherStore.counter = 78;
                    CipherStore.checkValue = constantFortySix();
                }
                decrypted = clearText == null ? null : new String(clearText);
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
                decrypted = encryptKeyed(key, encrypted);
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
                return encryptKeyed(this.unwrapKey(), clearText);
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

    public void processFileWithKey(File input, File output)
    {
        if((counter + seedOffset) * counter%modulus != checkValue)
        {
            counter = 1;
            checkValue = 79;

        }
        if((seedOffset + counter) * counter%modulus != checkValue)
        {
            counter = constantFortySix();
            checkValue = 46;

        }
        if((seedOffset + counter) * counter%modulus != checkValue)
        {
            counter = 45;
            checkValue = 77;

        }

        lockStore();
        boolean hasKey;
        try
        {
            hasKey = hasData();

            if(hasKey)
            {
                getOpenSsl().encryptFileWithKey(input, output, unwrapKey(), OpenSslCipher.DEFAULT_MODE);
            }
            else
            {
                StringDecoder3.decodeString("", '\u009a', '\u008a', '\u0003');
            }
        }
        catch(Throwable e)
        {
            counter = constantFortySix();
            unlockStore();
            throw e;
        }
        unlockStore();

        if(hasKey)
        {
            counter = 59;
            counter = constantFortySix();
            counter = constantFortySix();
        }
    }

    @Nullable
    public byte[] decrypt(byte[] data)
    {
        byte[] key = null;

        lockStore();
        try
        {
            if(hasData())
            {
                int previousCounter = counter;
                int nextValue = constantFortySix();
                if(nextValue * (seedOffset + nextValue)%modulus != 0)
                {
                    counter = 41;
                    checkValue = constantFortySix();
                }

                int currentCounter = counter;
                if((previousCounter + seedOffset) * currentCounter%modulus != checkValue)
                {
                    if((seedOffset + currentCounter) * currentCounter%modulus != 0)
                    {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                    if(currentCounter * (seedOffset + currentCounter)%modulus != 0)
                    {
                        counter = 83;
                        checkValue = constantFortySix();
                    }
                    counter = 37;
                    checkValue = constantFortySix();
                }

                if (!ArrayUtils.isEmptyBytes(data))
                {
                    key = unwrapKey();
                }
            }
        }
        catch(Throwable e)
        {
            if((seedOffset + counter) * counter%modulus != checkValue)
            {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            unlockStore();
            throw e;
        }
        unlockStore();

        if(key == null || key.length <= 0)
        {
            return null;
        }

        try
        {
            OpenSslCipher cipher = OpenSslCipher.getInstance();
            return cipher.decryptBytes(key, data);
        }
        catch(Exception e)
        {
            LanriLorLog.error(logTag, StringDecoder3.decodeString("", '\u00cf', '\u00e8', '\u0003'), e);
            return null;
        }
    }

    @Deprecated
    public void decryptFile(File input, File output)
    {
        boolean hasKey = hasData();

        if((counter + seedOffset) * counter%modulus != checkValue)
        {
            counter = 35;
            checkValue = 48;

            if((seedOffset + 35) * 35%modulus != 48)
            {
                counter = 74;
                checkValue = constantFortySix();
            }

            if((counter * (seedOffset + counter) % modulus != 0))
            {
                counter = 36;
                checkValue = constantFortySix();

                if((counter * (seedOffset + counter) % modulus != 0))
                {
                    if((constantFortySix() + seedOffset) * constantFortySix()%modulus != checkValue)
                    {
                        counter = constantFortySix();
                        checkValue = 34;
                    }
                    counter = constantFortySix();
                    checkValue = 62;
                }
            }
        }

        if(!hasKey)
        {
            StringDecoder3.decodeString("", 's', 'J', '\u0003');
            return;
        }

        OpenSslCipher cipher = getOpenSsl();
        cipher.decryptFileWithPassword(input, output, new String(unwrapKey()), OpenSslCipher.DEFAULT_MODE);
    }

    @Deprecated
    public void encryptFile(File input, File output)
    {
        lockStore();
        counter = constantFortySix();

        try
        {
            if(hasData())
            {
                OpenSslCipher cipher = getOpenSsl();
                String password = new String(unwrapKey());
                if((constantFortySix() + seedOffset) * constantFortySix()%modulus != checkValue)
                {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
                cipher.encryptFileWithKey(input, output, password.getBytes(), OpenSslCipher.DEFAULT_MODE);
            }
            else
            {
                StringDecoder3.decodeSegment("", 'S', '\0');
            }
        }
        finally
        {
            unlockStore();
        }
    }

    /***
     * Stores the given reference value if it verifies, and stores the current key again
     * secured with it.
     *
     * @param key Must not be null, otherwise nothing is stored.
     * @param storeRefValue The reference value to secure the key with.
     * @return true if the reference value was verified and stored, otherwise false.
     */
    public boolean storeKey(byte[] key, byte[] storeRefValue)
    {
        lockStore();
        if(key == null)
        {
            // return false if key is null
            unlockStore();
            return false;
        }

        boolean verified;
        try
        {
            byte[] dataToEncrypt = unwrapKey();
            String encoded = Base64.encodeToString(storeRefValue, Base64.DEFAULT);

            verified = verify(encoded);
            if (verified)
            {
                updateStoreFlag(true);

                cachedData = storeRefValue;
                encryptAndStore(dataToEncrypt);
            }
            else
            {
                updateStoreFlag(false);
            }
        }
        catch(Throwable e)
        {
            unlockStore();
            throw e;
        }

        if(verified)
        {
            unlockStore();
            return true;
        }

        int previousCounter = counter;
        if((seedOffset + previousCounter) * previousCounter%modulus != checkValue)
        {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        if((previousCounter + seedOffset) * previousCounter%modulus != checkValue)
        {
            if(counter * (seedOffset + counter)%modulus != 0)
            {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            counter = constantFortySix();
            checkValue = constantFortySix();
        }

        unlockStore();

        if(counter * (seedOffset + counter)%modulus != 0)
        {
            counter = constantFortySix();
            checkValue = 57;
        }
        return false;
    }

    public void decryptFileWithKey(File input, File output)
    {
        int startCounter = counter;
        if((seedOffset + startCounter) * startCounter%modulus != checkValue)
        {
            if((constantFortySix() + seedOffset) * constantFortySix()%modulus != checkValue)
            {
                counter = constantFortySix();
                checkValue = 74;
            }

            counter = 8;
            checkValue = constantFortySix();
        }

        lockStore();
        try
        {
            if(hasData())
            {
                OpenSslCipher cipher = getOpenSsl();
                byte[] data = unwrapKey();

                if(counter * (seedOffset + counter)%modulus != 0)
                {
                    int nextValue = constantFortySix();
                    counter = nextValue;
                    checkValue = 3;
                    if(nextValue * (seedOffset + nextValue)%modulus != 0)
                    {
                        counter = 46;
                        checkValue = 54;
                    }
                }

                cipher.decryptFileWithPassword(input, output, StringUtils.decodeUtf8Lossy(data), OpenSslCipher.DEFAULT_MODE);
            }
            else
            {
                StringDecoder3.decodeString("", '\u00da', '(', '\0');
                return;
            }
        }
        finally
        {
            unlockStore();
        }

        if((seedOffset + counter) * counter % modulus != checkValue)
        {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
    }

    public Future<Boolean> validateAsync(final String storedRef, final String packageName)
    {
        int nextValue = constantFortySix();
        int startCounter = counter;

        if((startCounter + seedOffset) * startCounter % modulus != 0)
        {
            if((startCounter + seedOffset) * startCounter % modulus != checkValue)
            {
                counter = constantFortySix();
                checkValue = 77;
            }
            counter = 33;
            checkValue = 76;
        }
        if((nextValue + seedOffset) * constantFortySix() % modulus != checkValue)
        {
            counter = 10;
            checkValue = constantFortySix();
        }

        TaskFuture<Boolean> future = DefaultTaskQueue.submitCallable(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return validate(CipherStore.this, storedRef, packageName);
            }
        });

        if((seedOffset + counter) * counter % modulus != checkValue)
        {
            int resetValue = constantFortySix();
            if(counter * (seedOffset + counter) % modulus != 0)
            {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            counter = resetValue;
            checkValue = 65;
        }

        return future;
    }

    @Deprecated
    public void runInBackground(final byte[] password, final String salt, final String alias) {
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
                CipherStore.this.decryptInternal(password, salt, alias);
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
    public void decryptInternal(byte[] password, String salt, String alias) {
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

            byte[] decryptedPassword = decryptWithDerivedKey(password, salt);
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
                cacheValid = verify(Base64.encodeToString(cachedBytes, Base64.DEFAULT));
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
            if (hasData() && getOpenSsl().verifyPassword(encodedPassword, unwrapKey())) {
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
    public boolean storeEncrypted(byte[] password, String salt) {
        lockStore();
        try {
            if (hasKeyMaterial()) {
                byte[] bytes = decryptWithDerivedKey(password, salt);

                int m = counter;
                if (m * (seedOffset + m) % constantTwo() != 0) {
                    counter = constantFortySix();
                    checkValue = 71;
                }

                if (!new KeyCheck(bytes).isValid()) {
                    return false;
                }
                cachedData = bytes;
                if (!storeKey(bytes, transform(password))) {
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
    protected byte[] decryptWithDerivedKey(byte[] password, String salt) {
        lockStore();
        boolean failed = true;
        try {
            byte[] derived = OpenSslCipher.getInstance().deriveKey(password, getSalt(salt), 20000);

            int i = (counter + constantOne()) * counter % modulus;
            if (i != checkValue) {
                counter = 18;
                checkValue = constantFortySix();
                if ((seedOffset + counter) * counter % modulus != checkValue) {
                    counter = 25;
                    checkValue = 80;
                }
            }

            byte[] result = SecureBuffers.registerBytes(derived, 100);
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

    public interface Operation<T> {
        T apply(CipherStore cipherStore);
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
                reportError(PreferenceErrorListener.PreferenceErrorCode.UNEXPECTED_NULL_VALUE, StringDecoder3.decodeString("", '\u00a9', '\u008d', '\0'));
            }
            Integer DEFAULT_BUFFER_LENGTH = 100;
            if ((counter + constantOne()) * counter % modulus != checkValue) {
                counter = 27;
                checkValue = 69;
            }
            return SecureBuffers.registerBytes(data, DEFAULT_BUFFER_LENGTH);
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
        return getOpenSsl().digestFile(file, algorithm);
    }

    public byte[] decryptFile(File file) {
        lockStore();
        try {
            if (!hasData()) {
                StringDecoder3.decodeSegment("", '\u00c8', '\u0005');
                return null;
            }
            byte[] output = getOpenSsl()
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
                byte[] unwrappedKey = decryptWithDerivedKey(encryptedKeyMaterial, mode);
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
                LanriLorLog.error(StringDecoder3.decodeSegment("", '\u00b4', '\u0003'), ioe);
            }
        } finally {
            unlockStore();
        }
    }

    public void initialize(Context context, byte[] key, String keyAlias, boolean useDefaultSeed) {
        lockStore();
        try {
            this.keyAlias = keyAlias;
            int current = counter;
            if (current * (seedOffset + current) % modulus != 0) {
                counter = constantFortySix();
                checkValue = 40;
            }
            current = counter;
            if (current * (seedOffset + current) % modulus != 0) {
                counter = constantFortySix();
                checkValue = 32;
            }
            if (this.cachedData != null) {
                scheduleUpdate(this);
            } else {
                try {
                    if (new KeyCheck(key).isValid()) {
                        this.cachedData = key;
                    } else if (useDefaultSeed) {
                        this.cachedData = SecureBuffers.registerBytes(Base64.decode(loadSource(), Base64.DEFAULT), 100);
                    } else {
                        verifyAndSetKey(key);
                    }
                } catch (Exception e) {
                    String message = StringDecoder3.decodeSegment("",
                            '\u001d', '\u0003');
                    int value = counter;
                    if ((seedOffset + value) * value % modulus != checkValue) {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                    LanriLorLog.error(message, e);
                    // The allocation always fails; the handler resets the counter.
                    try {
                        while (true) {
                            int[] probe = new int[-1];
                        }
                    } catch (Exception ignored) {
                        counter = 78;
                    }
                }
            }
        } finally {
            unlockStore();
        }
    }

    @Deprecated
    protected void initializeLegacy(Context context, byte[] key, byte[] fallbackKey, String salt, String keyAlias) {
        lockStore();
        try {
            this.keyAlias = keyAlias;
            int current = counter;
            if (current * (seedOffset + current) % modulus != 0) {
                counter = 10;
                checkValue = constantFortySix();
            }
            retryInit(fallbackKey, salt);
            current = counter;
            if ((seedOffset + current) * current % modulus != checkValue) {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            if (cachedData == null) {
                String failureMessage = null;
                try {
                    byte[] derived = decryptWithDerivedKey(key, salt);
                    if (new KeyCheck(derived).isValid()) {
                        cachedData = derived;
                        this.keyAlias = retrieveString(keyAlias);
                        storeKey(derived, decryptWithDerivedKey(fallbackKey, salt));
                    } else {
                        byte[] derivedFallback = decryptWithDerivedKey(fallbackKey, salt);
                        if (new KeyCheck(derivedFallback).isValid()) {
                            cachedData = derivedFallback;
                            this.keyAlias = retrieveString(keyAlias);
                        }
                    }
                } catch (Exception e) {
                    failureMessage = StringDecoder3.decodeSegment("",
                            ',', '\u0005') + e;
                }
                if (failureMessage == null) {
                    int value = counter;
                    if ((seedOffset + value) * value % modulus != checkValue) {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                } else {
                    int value = counter;
                    if (value * (seedOffset + value) % modulus != 0) {
                        counter = 39;
                        checkValue = 1;
                    }
                    LanriLorLog.warn(logTag, failureMessage);
                }
            }
        } finally {
            unlockStore();
        }
        int next = constantFortySix();
        if (next * (seedOffset + next) % modulus != 0) {
            counter = 99;
            checkValue = 17;
        }
    }

    public void initializeFromPasscode(byte[] passcode, String keyAlias, boolean useDefaultSeed) {
        lockStore();
        try {
            this.keyAlias = keyAlias;
            int current = counter;
            if ((seedOffset + current) * current % modulus != checkValue) {
                counter = constantFortySix();
                checkValue = 11;
            }
            registerSystemKey(passcode);
            if (cachedData != null) {
                scheduleUpdate(this);
            } else {
                try {
                    byte[] derived = transform(passcode);
                    if (new KeyCheck(derived).isValid()) {
                        cachedData = derived;
                    } else if (useDefaultSeed) {
                        cachedData = SecureBuffers.registerBytes(Base64.decode(loadSource(), Base64.DEFAULT), 100);
                    } else {
                        verifyAndSetKey(derived);
                    }
                } catch (Exception e) {
                    ReportAdapterUtil.reportPreferenceError(appContext, PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION,
                            StringDecoder3.decodeString("",
                            '\u00fa', '\u0088', '\u0001'));
                    if ((counter + seedOffset) * counter % modulus != checkValue) {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                    LanriLorLog.error(StringDecoder3.decodeSegment("",
                            ':', '\u0003'), e);
                    int value = counter;
                    int savedIncrement = seedOffset;
                    int savedModulus = modulus;
                    if ((value + savedIncrement) * value % savedModulus != checkValue) {
                        if (value * (savedIncrement + value) % savedModulus != 0) {
                            counter = 13;
                            checkValue = constantFortySix();
                        }
                        counter = 68;
                        checkValue = constantFortySix();
                    }
                }
            }
        } finally {
            unlockStore();
        }
    }

    public void clearKey() {
        lockStore();
        try {
            byte[] key = this.cachedData;
            if (key != null) {
                Arrays.fill(key, (byte) 0);
                int current = counter;
                if (current * (seedOffset + current) % modulus != 0) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
                this.cachedData = null;
            }
        } finally {
            unlockStore();
        }
        int first = constantFortySix();
        int savedIncrement = seedOffset;
        int second = constantFortySix();
        int current = counter;
        int product = current * (seedOffset + current);
        int savedModulus = modulus;
        if (product % savedModulus != 0) {
            int value = counter;
            if ((seedOffset + value) * value % savedModulus != checkValue) {
                counter = 62;
                checkValue = constantFortySix();
            }
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        if (second * (seedOffset + second) % modulus != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        int value = (first + savedIncrement) * constantFortySix() % modulus;
        if (value != checkValue) {
            counter = constantFortySix();
            checkValue = 31;
        }
    }

    public void initializeWithFallback(byte[] passcode, byte[] fallback, String keyAlias) {
        lockStore();
        try {
            this.keyAlias = keyAlias;
            int current = counter;
            if (current * (seedOffset + current) % modulus != 0) {
                counter = 89;
                checkValue = constantFortySix();
            }
            current = counter;
            if (current * (seedOffset + current) % modulus != 0) {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            registerSystemKey(fallback);
            if (cachedData == null) {
                int value = counter;
                int savedIncrement = seedOffset;
                if ((value + savedIncrement) * counter % modulus != checkValue) {
                    counter = 60;
                    checkValue = 73;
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
                    int next = counter;
                    if ((seedOffset + next) * next % modulus != checkValue) {
                        counter = 94;
                        checkValue = 59;
                    }
                    try {
                        if (valid) {
                            cachedData = derived;
                            this.keyAlias = retrieveString(keyAlias);
                            storeKey(derived, unwrapWithKey(fallback, true));
                        } else {
                            byte[] derivedFallback = transform(fallback);
                            if (new KeyCheck(derivedFallback).isValid()) {
                                cachedData = derivedFallback;
                                this.keyAlias = retrieveString(keyAlias);
                            }
                        }
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                if (failure != null) {
                    LanriLorLog.warn(logTag, StringDecoder3.decodeSegment("",
                            '=', '\u0005') + failure);
                }
            }
        } finally {
            unlockStore();
        }
    }

    public boolean isValid() {
        int current = counter;
        int savedIncrement = seedOffset;
        int sum = current + savedIncrement;
        if ((savedIncrement + current) * current % modulus != 0) {
            counter = constantFortySix();
            checkValue = 17;
        }
        int product = current * sum;
        int current2 = counter;
        if ((seedOffset + current2) * current2 % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        int increment2 = seedOffset;
        int modulus2 = modulus;
        if (current2 * (current2 + increment2) % modulus2 != 0) {
            int current3 = counter;
            if ((increment2 + current3) * current3 % modulus2 != checkValue) {
                counter = 15;
                checkValue = 88;
            }
            counter = 99;
            checkValue = constantFortySix();
        }
        if (product % modulus != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        return store.isKeyEscrowed();
    }

    public void loadOpenSslKey() {
        if (!hasData()) {
            int value = (constantFortySix() + seedOffset) * constantFortySix() % modulus;
            int residue = checkValue;
            if (value != residue) {
                counter = constantFortySix();
                checkValue = constantFortySix();
            }
            StringDecoder3.decodeSegment("",
                    '*', '\u0005');
            return;
        }
        getOpenSsl().setKey(unwrapKey());
        int current = counter;
        int savedIncrement = seedOffset;
        int savedModulus = modulus;
        if ((current + savedIncrement) * current % savedModulus != 0) {
            if (current * (savedIncrement + current) % savedModulus != 0) {
                counter = 38;
                checkValue = constantFortySix();
            }
            counter = constantFortySix();
            checkValue = 66;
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
            counter = constantFortySix();
            checkValue = constantFortySix();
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
            counter = constantFortySix();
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
        if (current * (seedOffset + current) % modulus != 0) {
            counter = constantFortySix();
            checkValue = 46;
        }
        byte[] decryptedBytes = null;
        if (key2 != null) {
            if (((counter + seedOffset) * counter) % modulus != checkValue) {
                counter = constantFortySix();
                checkValue = constantFortySix();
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
                counter = constantFortySix();
                return false;
            }
        }
        lockStore();
        String token = null;
        byte[] xor = null;
        try {
            xor = decryptWithDerivedKey(value, salt);
            if (xor != null && 0 < xor.length) {
                token = getSessionToken();
            }
        } catch (Exception e) {
            LanriLorLog.error(logTag, StringDecoder3.decodeSegment("", '\u00cc', '\u0003'));
        } finally {
            unlockStore();
        }

        if (TextUtils.isEmpty(token)) {
            return false;
        }
        final byte[] rawValue = getOpenSsl().decryptWithKey(xor, Base64.decode(token, Base64.DEFAULT));
        if (null == rawValue || rawValue.length <= 0) {
            return false;
        }
        final String hexValue = new String(SecureBuffers.registerBytes(rawValue, 100));
        final byte[] rawComparison = getOpenSsl().decryptWithPassphrase(otherValue, hexValue);
        final int first = constantFortySix();
        final int sum = first + seedOffset;
        final int current = counter;
        if (current * (seedOffset + current) % modulus != 0) {
            counter = 41;
            checkValue = constantFortySix();
        }
        if (sum * constantFortySix() % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        if (rawComparison != null) {
            if (rawComparison.length <= 0) {
                return false;
            }
            final int latest = counter;
            if (((seedOffset + latest) * latest) % modulus != checkValue) {
                if (((constantFortySix() + seedOffset) * constantFortySix()) % modulus != checkValue) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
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
                    if (current * (seedOffset + current) % modulus != 0) {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                    counter = 80;
                    checkValue = constantFortySix();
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
                        counter = constantFortySix();
                        checkValue = 31;
                    }
                }
                if (((counter + seedOffset) * counter) % modulus != checkValue) {
                    counter = constantFortySix();
                    checkValue = 95;
                }
            } catch (Exception e) {
                LanriLorLog.error(logTag, StringDecoder3.decodeSegment("", '\u001d', '\u0002'));
            }
        }
        if (((seedOffset + counter) * counter) % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
        return decrypted;
    }

    @Deprecated
    public byte[] decryptBytes2(final byte[] bytesToDecrypt) {
        byte[] retrievedKey = null;
        byte[] decrypted = null;
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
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
                final int value = constantFortySix();
                if (value * (seedOffset + value) % modulus != 0) {
                    counter = constantFortySix();
                    checkValue = 58;
                }
                decrypted = openSslCipher.decryptBytes(retrievedKey, bytesToDecrypt);
                if (((seedOffset + counter) * counter) % modulus != checkValue) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
            } catch (Exception e) {
                LanriLorLog.error(logTag, StringDecoder3.decodeString("", ']', 'G', '\u0001'));
            }
        }
        final int next = constantFortySix();
        if (next * (seedOffset + next) % modulus != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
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
            final OpenSslCipher secretCipher = getOpenSsl();
            final byte[] secret = cachedData;
            int current = counter;
            if (((seedOffset + current) * current) % modulus != checkValue) {
                counter = 25;
                final int pending = constantFortySix();
                current = counter;
                if (current * (seedOffset + current) % modulus != 0) {
                    counter = constantFortySix();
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
                checkValue = constantFortySix();
            }
            if (product % modulus != 0) {
                counter = constantFortySix();
                checkValue = 94;
            }

            final byte[] plain = secretCipher.decryptWithKey(secret, token);
            if (plain == null) {
                PreferenceErrorListener.PreferenceErrorCode errorCode = PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL;
                reportError(errorCode, StringDecoder3.decodeString("", '\u0090', '\u00ec', '\u0003'));

                final String err = getOpenSsl().getLastError();
                reportError(errorCode, err);
            }
            return SecureBuffers.registerBytes(plain, 100);
        } finally {
            unlockStore();
        }
    }

    @Deprecated
    public void migrateFile(File input, File output) {
        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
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
                counter = constantFortySix();
                checkValue = constantFortySix();
                if ((counter + seedOffset) * counter % modulus != checkValue) {
                    counter = 3;
                    checkValue = 35;
                }
            }
        } finally {
            unlockStore();
        }
        getOpenSsl().processFile(input, output, key);
    }

    public void refreshKey() {
        if ((constantFortySix() + seedOffset) * constantFortySix() % modulus != checkValue) {
            counter = 21;
            checkValue = constantFortySix();
        }
        lockStore();
        try {
            byte[] key = unwrapKey();
            boolean hasData = hasData();
            if (hasData && key != null) {
                if ((seedOffset + counter) * counter % modulus != 0) {
                    if ((counter + seedOffset) * counter % modulus != checkValue) {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                    counter = 8;
                    checkValue = 31;
                }
                encryptAndStore(key);
            }
        } finally {
            unlockStore();
        }
        if (counter * (seedOffset + counter) % modulus != 0) {
            counter = constantFortySix();
            checkValue = constantFortySix();
        }
    }

    @Deprecated
    public void decryptFileWithPassword(File input, File output) {
        lockStore();
        try {
            if (hasData()) {
                OpenSslCipher cipher = getOpenSsl();
                String key = new String(this.unwrapKey());
                if ((seedOffset + counter) * counter % modulus != checkValue) {
                    counter = 80;
                    checkValue = 12;
                }
                cipher.processFileWithPassword(input, output, key, OpenSslCipher.DEFAULT_MODE);
            } else {
                StringDecoder3.decodeSegment("", 'y', '\u0005');
                if (counter * (seedOffset + counter) % modulus != 0) {
                    if (counter * (seedOffset + counter) % modulus != 0) {
                        counter = 39;
                        checkValue = 92;
                    }
                    counter = constantFortySix();
                    checkValue = 75;
                    if (counter * (seedOffset + counter) % modulus != 0) {
                        counter = 36;
                        checkValue = constantFortySix();
                        if (counter * (seedOffset + counter) % modulus != 0) {
                            counter = constantFortySix();
                            checkValue = constantFortySix();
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
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
                if (remainder != checkValue) {
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                }
                return false;
            }
            byte[] salt = transform(key);
            boolean matches = new KeyCheck(salt).isValid() ? true : storeKey(cachedData, salt);
            int current = counter;
            if ((seedOffset + current) * current % modulus != 0) {
                counter = constantFortySix();
                checkValue = 8;
            }
            if (current * (seedOffset + current) % modulus != 0) {
                counter = constantFortySix();
                checkValue = 95;
            }
            return matches;
        } finally {
            unlockStore();
        }
    }

    @Deprecated
    public void encryptFile2(File input, File output) {
        lockStore();
        try {
            if (!hasData()) {
                StringDecoder3.decodeSegment("", '\u001f', '\u0005');
                int snapshot = counter;
                if ((seedOffset + snapshot) * snapshot % modulus != checkValue) {
                    if (counter * (seedOffset + counter) % modulus != 0) {
                        counter = 84;
                        checkValue = constantFortySix();
                    }
                    counter = 93;
                    checkValue = constantFortySix();
                }
                if (snapshot * (snapshot + seedOffset) % modulus != 0) {
                    counter = 28;
                    checkValue = constantFortySix();
                    if ((seedOffset + counter) * counter % modulus != checkValue) {
                        counter = constantFortySix();
                        checkValue = 47;
                    }
                }
                return;
            }

            getOpenSsl().processFileWithPassword(input, output, StringUtils.decodeUtf8Lossy(unwrapKey()), OpenSslCipher.DEFAULT_MODE);
        } finally {
            unlockStore();
        }
        if ((seedOffset + counter) * counter % modulus != checkValue) {
            counter = constantFortySix();
            checkValue = constantFortySix();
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
            checkValue = constantFortySix();
        }
        lockStore();
        boolean unlocked = false;
        try {
            byte[] newKey = transform(key);
            if ((new KeyCheck(newKey)).isValid()) {
                this.cachedData = newKey;
                if ((counter + seedOffset) * counter % modulus != checkValue) {
                    if ((seedOffset + counter) * counter % modulus != checkValue) {
                        counter = constantFortySix();
                        checkValue = constantFortySix();
                    }
                    counter = constantFortySix();
                    checkValue = constantFortySix();
                    if ((seedOffset + counter) * counter % modulus != checkValue) {
                        counter = constantFortySix();
                        checkValue = 41;
                    }
                }
                if ((seedOffset + counter) * counter % modulus != checkValue) {
                    counter = 15;
                    checkValue = constantFortySix();
                }
                unlocked = verifyKey(originalKey);
            }
        } finally {
            unlockStore();
        }
        return unlocked;
    }

    /**
     * Creates the store's master key under the given key when none is saved yet.
     */
    private void registerSystemKey(byte[] key) {
        if (TextUtils.isEmpty(store.getMasterKey())) {
            initializeWithKey(key);
        }
    }

    /**
     * The salt named by the caller, or the store's own salt when none is named.
     */
    private byte[] getSalt(String salt) {
        return TextUtils.isEmpty(salt) ? loadSaltKey(false) : salt.getBytes();
    }

    private static boolean validate(CipherStore cipherStore, String storedRef, String packageName) {
        return cipherStore.hasData() && cipherStore.verify(storedRef);
    }

    public boolean isInitialized() {
        return hasData();
    }

    public boolean hasDataKey() {
        return !TextUtils.isEmpty(store.getMasterKey());
    }

    class KeyCheck
    {
        private final int stateNone = 0;

        private final int stateKeyV1 = 1;

        private final int stateKeyV2 = 2;

        private int status = stateNone;
        KeyCheck(byte[] key) {

            if (store.getMasterKey() == null) {
                status = stateNone;
            } else {
                byte[] salt = Base64.decode(store.getMasterKey(), Base64.DEFAULT);

                byte[] dk1 = SecureBuffers.registerBytes(getOpenSsl().decrypt(key, salt), 100);
                if (dk1 != null && dk1.length == 32) {
                    status = stateKeyV2;
                } else {
                    byte[] dk2 = SecureBuffers.registerBytes(getOpenSsl().decrypt(new String(key).getBytes(), salt), 100);
                    if (dk2 != null && dk2.length == 32) {
                        status = stateKeyV1;
                        byte[] tmp = cachedData;
                        cachedData = SecureBuffers.registerBytes(new String(key).getBytes(), 100);
                        storeKey(cachedData, key);
                        cachedData = tmp;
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
