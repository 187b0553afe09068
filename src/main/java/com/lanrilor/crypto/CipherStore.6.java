package com.lanrilor.crypto;
import android.util.Base64;

import androidx.annotation.h0;
import com.lanrilor.crypto.openssl.OpenSslCipher;
import com.lanrilor.util.LanriLorLog;
import com.lanrilor.util.ArrayUtils;
import com.lanrilor.util.StringUtils;

import app.codec.StringDecoder3;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import app.queue.DefaultTaskQueue;
import app.queue.TaskFuture;

/**
 * Abstract class that guards the key used with the OpenSslCipher library.
 */
public abstract class CipherStore
{
    // state of the integrity checks that run alongside the key operations
    public static int seedOffset;
    public static int modulus;
    public static int counter;
    public static int checkValue;

    @Deprecated
    protected static CipherStore instance;

    private byte[] cachedData;
    private KeyStorage store;
    private static final String logTag;

    public void processFileWithKey(File input, File output)
    {
        if((counter + seedOffset) * counter%modulus != checkValue)
        {
            counter = 1;
            checkValue = 79;

        }
        if((seedOffset + counter) * counter%modulus != checkValue)
        {
            counter = nextCounterValue();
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
                getOpenSslCipher().encryptFileWithKey(input, output, unwrapKey(), OpenSslCipher.DEFAULT_MODE);
            }
            else
            {
                StringDecoder3.decodeString("", '\u009a', '\u008a', '\u0003');
            }
        }
        catch(Throwable e)
        {
            counter = nextCounterValue();
            unlockStore();
            throw e;
        }
        unlockStore();

        if(hasKey)
        {
            counter = 59;
            counter = nextCounterValue();
            counter = nextCounterValue();
        }
    }

    @h0
    public byte[] decrypt(byte[] data)
    {
        byte[] key = null;

        lockStore();
        try
        {
            if(hasData())
            {
                int previousCounter = counter;
                int nextValue = nextCounterValue();
                if(nextValue * (seedOffset + nextValue)%modulus != 0)
                {
                    counter = 41;
                    checkValue = nextCounterValue();
                }

                int currentCounter = counter;
                if((previousCounter + seedOffset) * currentCounter%modulus != checkValue)
                {
                    if((currentSeedOffset() + currentCounter) * currentCounter%modulus != 0)
                    {
                        counter = nextCounterValue();
                        checkValue = nextCounterValue();
                    }
                    if(currentCounter * (currentSeedOffset() + currentCounter)%modulus != 0)
                    {
                        counter = 83;
                        checkValue = nextCounterValue();
                    }
                    counter = 37;
                    checkValue = nextCounterValue();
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
                counter = nextCounterValue();
                checkValue = nextCounterValue();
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
                checkValue = nextCounterValue();
            }

            if((counter * (seedOffset + counter) % modulus != 0))
            {
                counter = 36;
                checkValue = nextCounterValue();

                if((counter * (seedOffset + counter) % modulus != 0))
                {
                    if((nextCounterValue() + seedOffset) * nextCounterValue()%modulus != checkValue)
                    {
                        counter = nextCounterValue();
                        checkValue = 34;
                    }
                    counter = nextCounterValue();
                    checkValue = 62;
                }
            }
        }

        if(!hasKey)
        {
            StringDecoder3.decodeString("", 's', 'J', '\u0003');
            return;
        }

        OpenSslCipher cipher = getOpenSslCipher();
        cipher.encryptFile(input, output);
    }

    @Deprecated
    public void encryptFile(File input, File output)
    {
        lockStore();
        counter = nextCounterValue();

        try
        {
            if(hasData())
            {
                OpenSslCipher cipher = getOpenSslCipher();
                String password = new String(unwrapKey());
                if((nextCounterValue() + seedOffset) * nextCounterValue()%modulus != checkValue)
                {
                    counter = nextCounterValue();
                    checkValue = nextCounterValue();
                }
                cipher.decryptFileWithPassword(input, output, password, OpenSslCipher.DEFAULT_MODE);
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

            verified = verifyEncoded(encoded);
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
            counter = nextCounterValue();
            checkValue = nextCounterValue();
        }
        if((previousCounter + seedOffset) * previousCounter%modulus != checkValue)
        {
            if(counter * (currentSeedOffset() + counter)%modulus != 0)
            {
                counter = nextCounterValue();
                checkValue = nextCounterValue();
            }
            counter = nextCounterValue();
            checkValue = nextCounterValue();
        }

        unlockStore();

        if(counter * (seedOffset + counter)%modulus != 0)
        {
            counter = nextCounterValue();
            checkValue = 57;
        }
        return false;
    }

    public void decryptFileWithKey(File input, File output)
    {
        int startCounter = counter;
        if((seedOffset + startCounter) * startCounter%modulus != checkValue)
        {
            if((nextCounterValue() + seedOffset) * nextCounterValue()%modulus != checkValue)
            {
                counter = nextCounterValue();
                checkValue = 74;
            }

            counter = 8;
            checkValue = nextCounterValue();
        }

        lockStore();
        try
        {
            if(hasData())
            {
                OpenSslCipher cipher = getOpenSslCipher();
                byte[] data = unwrapKey();

                if(counter * (seedOffset + counter)%modulus != 0)
                {
                    int nextValue = nextCounterValue();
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
            counter = nextCounterValue();
            checkValue = nextCounterValue();
        }
    }

    public Future<Boolean> validateAsync(final String storedRef, final String packageName)
    {
        int nextValue = nextCounterValue();
        int startCounter = counter;

        if((startCounter + seedOffset) * startCounter % modulus != 0)
        {
            if((startCounter + seedOffset) * startCounter % modulus != checkValue)
            {
                counter = nextCounterValue();
                checkValue = 77;
            }
            counter = 33;
            checkValue = 76;
        }
        if((nextValue + seedOffset) * nextCounterValue() % modulus != checkValue)
        {
            counter = 10;
            checkValue = nextCounterValue();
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
            int resetValue = nextCounterValue();
            if(counter * (seedOffset + counter) % modulus != 0)
            {
                counter = nextCounterValue();
                checkValue = nextCounterValue();
            }
            counter = resetValue;
            checkValue = 65;
        }

        return future;
    }

    private static class RefreshTask implements Runnable
    {
        private final CipherStore owner;

        RefreshTask(CipherStore owner)
        {
            // store a reference to the owning CipherStore
            this.owner = owner;
        }

        @Override
        public void run()
        {
            prepareRefresh(owner);

            try
            {
                if (owner.hasData())
                {
                    boolean currentKeyValidState = owner.isStoredValid();
                    applyRefresh(owner, currentKeyValidState);
                }
            }
            finally
            {
                finishRefresh(owner);
            }
        }
    }
}
