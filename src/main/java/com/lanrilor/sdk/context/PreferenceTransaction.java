package com.lanrilor.sdk.context;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds other preference writers off while a read-clear-rewrite of the console preferences runs;
 * begin and end must be called on the same thread.
 */
public final class PreferenceTransaction {

    private static final ReentrantLock LOCK = new ReentrantLock();

    private PreferenceTransaction() {
    }

    public static void begin() {
        LOCK.lock();
    }

    public static void end() {
        if (LOCK.isHeldByCurrentThread()) {
            LOCK.unlock();
        }
    }
}
