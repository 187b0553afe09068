/*
 * Holds a set of destroy events as one bit mask, so a policy is built once from chosen events and
 * then queried per event. Each Event owns a distinct bit, and equality and hashing depend only on
 * the mask.
 */
package com.lanrilor.sdk.context.awsdkcontext.lifecycle

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
class DestroyPolicy private constructor(private val mask: Int) {

    companion object {
        @JvmStatic
        fun create(vararg events: Event): DestroyPolicy {
            // Initialization errors and force close are always part of the policy
            val default = Event.INITIALIZATION_ERROR.mask or
                    Event.FORCE_CLOSE_ALL.mask
            // Each requested bit is ORed onto the fixed base. For example, create(SESSION_LOCK)
            // gives 0x1 or 0x4 or 0x2 = 0x7, while create() gives 0x5. Passing the same event
            // twice leaves the mask unchanged.
            return DestroyPolicy(events.fold(initial = default, operation = { mask, event -> mask or event.mask }))
        }
    }

    enum class Event(internal val mask: Int) {
        INITIALIZATION_ERROR(0x1),
        SESSION_LOCK(0x2),
        FORCE_CLOSE_ALL(0x4)
    }

    /**
     * The infix and binds tighter than ==. With mask 0x5, contains(SESSION_LOCK) computes 0x5 and
     * 0x2 = 0, which is not 0x2, so the result is false.
     */
    fun contains(event: Event): Boolean = mask and event.mask == event.mask

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DestroyPolicy
        return mask == other.mask
    }

    override fun hashCode() = mask
}
