/*
 * Holds the session bundle, keyed by entry name, behind one lock, together with a flag saying a
 * restore is in progress. Reads and writes of single entries first wait on a condition until
 * setData clears that flag or the timeout passes. That way they see restored data instead of the
 * empty starting bundle.
 */
package com.lanrilor.storage;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class SessionDataHolder
{
    private static final String TAG = "SessionData";
    private Bundle data = new Bundle();
    private boolean retrievalPending = false;
    private ReentrantLock lock = new ReentrantLock();
    private Condition dataAvailable = lock.newCondition();

    /**
     * Returns true at once when nothing is pending, otherwise false if the time ran out; callers
     * ignore the result and carry on either way.
     */
    private boolean waitForRetrieval(int time, @NonNull TimeUnit unit)
            throws InterruptedException
    {
        boolean dataRetrieved = true;

        try
        {
            lock.lock();

            if (retrievalPending)
            {
                dataRetrieved = dataAvailable.await(time, unit);
            }
        }
        finally
        {
            lock.unlock();
        }

        return dataRetrieved;
    }

    void markRetrievalPending()
    {
        try
        {
            lock.lock();
            retrievalPending = true;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns a shallow copy, so callers can't add or remove keys of the held bundle.
     */
    @NonNull
    Bundle getData()
    {
        try
        {
            lock.lock();
            return new Bundle(data);
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Replaces the whole bundle by reference, clears the pending flag and wakes every waiter.
     */
    void setData(@NonNull Bundle dataBundle)
    {
        try
        {
            lock.lock();
            data = dataBundle;

            retrievalPending = false;
            dataAvailable.signalAll();
        }
        finally
        {
            lock.unlock();
        }
    }

    @Nullable
    Bundle awaitValue(@NonNull String key, int time, @NonNull TimeUnit unit)
            throws InterruptedException
    {
        waitForRetrieval(time, unit);

        try
        {
            lock.lock();
            final Bundle fetchedData = data.getBundle(key);
            // A missing key gives null; a found entry is copied so the caller's changes don't
            // reach the store.
            return fetchedData != null ? new Bundle(fetchedData) : null;
        }
        finally
        {
            lock.unlock();
        }
    }

    boolean hasData()
    {
        try
        {
            lock.lock();
            return !data.isEmpty();
        }
        finally
        {
            lock.unlock();
        }
    }

    void putValue(@NonNull String key, @NonNull Bundle value, int time, @NonNull TimeUnit unit)
            throws InterruptedException
    {
        waitForRetrieval(time, unit);

        try
        {
            lock.lock();

            // A null value removes the entry, which is how putSessionData with null data deletes a
            // name.
            if (value == null)
            {
                data.remove(key);
            }
            else
            {
                data.putBundle(key, value);
            }
        }
        finally
        {
            lock.unlock();
        }
    }
}
