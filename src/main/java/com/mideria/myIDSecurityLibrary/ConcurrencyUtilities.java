/*
 * Provides a one-shot wait/signal gate built from a ReentrantLock, one Condition and a boolean
 * flag behind SignallingInterface. doSignal sets the flag and wakes a waiter, and doWait blocks
 * until the flag is true. Both read or write the flag only while holding the lock.
 */
package com.mideria.myIDSecurityLibrary;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class ConcurrencyUtilities {
    interface SignallingInterface {
        boolean getCurrentSignallingValue();
        void setNewSignallingValue(boolean aSignalValue);
    }

    static class WaitAndSignal {
        // Thread synchronisation support
        private SignallingInterface mSignallingInterface;
        private Condition mCondition;
        private Lock mLock;


        public WaitAndSignal() {
            this(new SignallingInterface() {
                private boolean mConditionSignalled;

                @Override
                public boolean getCurrentSignallingValue() {
                    return mConditionSignalled;
                }

                @Override
                public void setNewSignallingValue(boolean aSignalValue) {
                    mConditionSignalled = aSignalValue;
                }
            });
        }

        public WaitAndSignal(SignallingInterface aSignallingInterface) {
            mSignallingInterface = aSignallingInterface;
            // The flag is cleared here and nowhere else in this class, so after the first doSignal
            // every later doWait returns at once.
            mSignallingInterface.setNewSignallingValue(false);
            // Initialise synchronisation support
            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();
        }

        public void doSignal() {
            mLock.lock();
            try {
                mSignallingInterface.setNewSignallingValue(true);
                // signal() wakes only one waiting thread, and any others stay in await until
                // another doSignal.
                mCondition.signal();
            } finally {
                mLock.unlock();
            }
        }

        public void doWait() {
            mLock.lock();
            try {
                // The loop rechecks the flag after a spurious wakeup, and skips awaiting entirely
                // if the signal came first.
                while (!mSignallingInterface.getCurrentSignallingValue()) {
                    mCondition.await();
                }
            } catch (InterruptedException e) {
                // On interrupt the status is restored and the method returns even though the flag
                // may still be false.
                Thread.currentThread().interrupt();
            } finally {
                mLock.unlock();
            }
        }
    }
}
