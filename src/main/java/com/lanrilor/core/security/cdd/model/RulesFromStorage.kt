/*
 * Carries rules read from storage as raw payload bytes, with an optional signature and an error
 * code. Equality and hashing are overridden so that two instances whose byte arrays hold the same
 * content match.
 */
package com.lanrilor.core.security.cdd.model

data class RulesFromStorage(val rulesPayload: ByteArray?, val signature: String?, val errorCode: Int) {

    // The payload bytes are compared and hashed by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RulesFromStorage

        // Two null payloads count as equal, but a null payload never equals a non-null one.
        if (rulesPayload != null) {
            if (other.rulesPayload == null) return false
            if (!rulesPayload.contentEquals(other.rulesPayload)) return false
        } else if (other.rulesPayload != null) return false
        if (signature != other.signature) return false
        return errorCode == other.errorCode
    }

    override fun hashCode(): Int {
        // Fields are combined with the multiplier 31, so the hash follows the same content-based
        // rules as equals.
        var result = rulesPayload?.contentHashCode() ?: 0
        result = 31 * result + (signature?.hashCode() ?: 0)
        result = 31 * result + errorCode
        return result
    }
}
