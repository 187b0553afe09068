/*
 * Acts as the client side of one named entry in the session store. Writes and read requests go to
 * SessionDataStorageService as queued work, and replies come back through a handler on the given
 * Looper and are cached here. waitForData blocks until a reply arrives or the timeout passes. If
 * it is called on that Looper's own thread, the reply can't run, so it waits the full timeout.
 */
package com.lanrilor.storage;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class SessionDataClient
{
    private final AtomicReference<Bundle> cachedData = new AtomicReference<>();
    private final String name;
    private final ConcurrentLinkedQueue<CountDownLatch> pendingLatches = new ConcurrentLinkedQueue<>();
    private final WeakReference<Context> contextRef;

    private final SessionDataStorageService.SessionDataHandler handler;

    public SessionDataClient(Context context, String name, final Looper looper)
    {
        this.name = name;
        contextRef = new WeakReference<>(context.getApplicationContext());
        handler = new SessionDataStorageService.SessionDataHandler(looper)
        {
            @Override
            protected void onDataReceived(final String name, final Bundle data)
            {
                deliverData(data);
            }
        };
    }

    /**
     * A reply without data leaves the cache as it was but still wakes every waiter, so they return
     * the earlier cached value, which may be null.
     */
    private void deliverData(Bundle data)
    {
        if (data != null)
        {
            cacheData(data);
        }

        while (!pendingLatches.isEmpty())
        {
            final CountDownLatch countDownLatch = pendingLatches.poll();

            if (countDownLatch != null)
            {
                countDownLatch.countDown();
            }
        }

    }

    public boolean requestData()
    {
        SessionDataStorageService.requestSessionData(contextRef.get(), name, handler);
        return true;
    }

    public Bundle getCachedData()
    {
        return cachedData.get();
    }

    /**
     * The await result is ignored, so on timeout this returns whatever is cached, which may be
     * stale or null.
     */
    public Bundle waitForData(int timeout, TimeUnit units) throws InterruptedException
    {
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        if (requestData())
        {
            pendingLatches.add(countDownLatch);

            countDownLatch.await(timeout, units);
        }

        return getCachedData();
    }

    public boolean hasData()
    {
        // Also counts data as present when only the alarm that carries it is pending, even before
        // anything is cached here.
        return cachedData.get() != null || SessionDataStorageWorkerReceiver.isAlarmScheduled(contextRef.get());
    }

    public void cacheData(Bundle data)
    {
        cachedData.set(data);
    }

    /**
     * Caches the value before the service has stored it; null data removes the entry from the
     * store.
     */
    public boolean updateData(@Nullable Bundle data)
    {
        SessionDataStorageService.putSessionData(contextRef.get(), name, data);
        cacheData(data);
        return true;
    }
}
