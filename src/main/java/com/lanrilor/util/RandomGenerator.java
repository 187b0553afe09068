/*
 * Produces random bytes by reading a seed from /dev/urandom and handing it, together with the
 * requested length, to the OpenSslCipher singleton's generateRandom. generateWithInit first
 * initializes that singleton from a Context when getInstance returns null, logging a load failure
 * instead of throwing, and then takes the same path. The seed read is never shorter than
 * MIN_SEED_LENGTH bytes.
 */
package com.lanrilor.util;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSslCipher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This implementation wraps a call to:  generateRandomBytes(byte seedSize)
 * Simply pass it the lenght of the seed you want in bytes.
 * MIN_SEED_LENGTH is 32 bytes (256 bits)
 */
public class RandomGenerator
{
    private static final String RANDOM_TAG = "RandomGenerator";
    public static final byte MIN_SEED_LENGTH = 32;
    private static final String URANDOM_PATH = "/dev/urandom";

    @SuppressLint("TrulyRandom")
    public static byte[] generateRandomBytes(byte seedSize)
    {
        byte[] seed = readUrandom(seedSize);

        // seedSize is passed on as the requested output length, while the seed itself may be
        // longer than that.
        return generateSeeded(seedSize, seed);
    }

    @SuppressLint("TrulyRandom")
    public static byte[] generateSeeded(int seedSize, byte[] appSpecificSeed)
    {
        return OpenSslCipher.getInstance().generateRandom(seedSize, appSpecificSeed);
    }

    public static byte[] generateWithInit(@NonNull Context context, byte seedSize)
    {
        if(OpenSslCipher.getInstance() == null)
        {
            try
            {
                OpenSslCipher.initialize(context);
            }
            catch(OpenSSLLoadException e)
            {
                LanriLorLog.error(RandomGenerator.RANDOM_TAG,
                                  "OpenSSLLoadException");
            }
        }

        return generateRandomBytes(seedSize);
    }

    public static byte[] readUrandom(byte seedSize)
    {
        // The seed length is raised to at least 32, so a request for 16 reads 32 bytes and a
        // request for 64 reads 64. The byte parameter caps the length at 127.
        byte[] seed = new byte[seedSize < MIN_SEED_LENGTH ? MIN_SEED_LENGTH : seedSize];

        DataInputStream rdr = null;
        try
        {
            File urandom = new File(URANDOM_PATH);
            rdr = new DataInputStream(new FileInputStream(urandom));
            // readFully blocks until the whole array is filled or throws. Errors are logged rather
            // than thrown, and the reader is closed quietly either way.
            rdr.readFully(seed);
        }
        catch(FileNotFoundException e)
        {
            LanriLorLog.error(RandomGenerator.RANDOM_TAG, "random device file not found", e);
        }
        catch(IOException e)
        {
            LanriLorLog.error(RandomGenerator.RANDOM_TAG,
                              "IO Exception during reading from random device file",
                              e);
        }
        finally
        {
            IoUtils.closeQuietly(rdr);
        }

        return seed;
    }
}
