/*
 * Credential kinds; byte-based credentials are always tagged with the TOKEN type.
 */
package com.lanrilor.hubservices.model

sealed class Credentials(val type: Type) {
    abstract class ByteCredentials : Credentials(Type.TOKEN) {
        abstract val bytes: ByteArray?
    }

    enum class Type {
        TOKEN
    }
}
