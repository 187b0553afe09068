package com.lanrilor.revocationcheck

import com.lanrilor.app.ComponentMarker
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy

/**
 * Certificate revocation check API
 * <p>
 * Internal classes used to store revocation response to the disk or to save to memory after parsing.
 *
 * @see RevocationChecker
 *
 */
@ComponentMarker
class CertificateUsagePolicy private constructor(val allowUsage: Boolean,
                             val error: Int) {

    companion object {
        const val ERROR_BIT_1   = 1 shl 0
        const val ERROR_BIT_2   = 1 shl 1
        const val ERROR_BIT_4   = 1 shl 2
        const val ERROR_BIT_8   = 1 shl 3
        const val ERROR_BIT_16  = 1 shl 4
        const val ERROR_BIT_32  = 1 shl 5
        const val ERROR_BIT_64  = 1 shl 6
        const val ERROR_BIT_128 = 1 shl 7
        const val ERROR_BIT_256 = 1 shl 8

        /**
         * Declare the allowed error bits as annotation
         */
        @Retention(RetentionPolicy.RUNTIME)
        annotation class ErrorFlag
    }


    override fun toString(): String {
        return "CertificateUsagePolicy(allowUsage: $allowUsage, error: $error)"
    }

    class UsagePolicyBuilder {
        private var errorBits = 0

        /**
         * Set error flag, included in the CertificateUsagePolicy object returned.
         */
        fun addError(@ErrorFlag error: Int) = apply { errorBits = errorBits or error  }

        fun build(allow: ((Int) -> Boolean)? = null): CertificateUsagePolicy {
            // Without a custom rule, usage is allowed only when no error bit is set; a supplied
            // rule receives the combined bits and decides alone.
            val allowUsage = allow?.invoke(errorBits) ?: (errorBits == 0)
            return CertificateUsagePolicy(allowUsage, errorBits)
        }

        /**
         * Passing several bits at once returns true if any one of them is set.
         */
        fun hasError(@ErrorFlag error: Int): Boolean = (errorBits and error) > 0
    }


}
