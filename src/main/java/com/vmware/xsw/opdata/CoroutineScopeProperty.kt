/*
 * Wraps one OperationalDataInternal's coroutineScope as a bound mutable property reference,
 * reading and writing it through the stored receiver.
 */
package com.vmware.xsw.opdata

import kotlin.jvm.internal.MutablePropertyReference0Impl
import kotlinx.coroutines.CoroutineScope

internal class CoroutineScopeProperty(owner: OperationalDataInternal) : MutablePropertyReference0Impl(owner, OperationalDataInternal::class.java, "coroutineScope", "getCoroutineScope\$opdatashim_release()Lkotlinx/coroutines/CoroutineScope;", 0) {
    override fun get(): Any? {
        return (this.receiver as OperationalDataInternal).coroutineScope
    }

    /**
     * A value of any other type, or null, fails the cast and throws before the property is
     * assigned.
     */
    override fun set(value: Any?) {
        (this.receiver as OperationalDataInternal).coroutineScope = value as CoroutineScope
    }
}
