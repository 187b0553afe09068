/*
 * Three signature outcomes, with a name parser that returns null for unknown text.
 */
package com.lanrilor.util

enum class SignatureValidity {
    VALID,
    INVALID,
    NONE;

    companion object {

        /**
         * Case-sensitive: "VALID" parses, while "valid" gives null.
         */
        fun fromString(string: String): SignatureValidity? {
            return try {
                valueOf(string)
            } catch (ignored: IllegalArgumentException) {
                null
            }
        }
    }
}
