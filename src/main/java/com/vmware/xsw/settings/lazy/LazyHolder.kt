package com.vmware.xsw.settings.lazy

public class LazyHolder<T : Any, A>(creator: (A) -> T) {

    @Volatile
    private var value: T? = null
    private var initializer: ((A) -> T)? = creator

    /**
     * The fast path reads the volatile field without locking; the arg is ignored once a value
     * exists.
     */
    public fun get(arg: A): T = value ?: synchronized(this) {
        // Re-check under the lock; the creator runs once and is released afterwards
        val result = value ?: initializer!!(arg).also {
            this.value = it
            // Releasing the creator lets anything it captured be collected; if it throws, nothing
            // is stored and a later call retries.
            initializer = null
        }
        result
    }
}
