/*
 * Abstract type with no Java methods, implemented by a private proxy over a native handle that
 * destroy frees once, with finalize as the fallback.
 */
package com.vmware.xsw.settings.providers;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Settings {

    private static final class CppProxy extends Settings {
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private final long nativeRef;

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // getAndSet makes repeated or concurrent calls skip nativeDestroy after the first one.
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws java.lang.Throwable {
            destroy();
            super.finalize();
        }

        private native void nativeDestroy(long nativeRef);
    }
}
