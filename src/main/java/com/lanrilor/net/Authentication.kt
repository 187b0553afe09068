/*
 * Holds whether single sign-on is enabled and the authentication URL, and @Keep stops code
 * shrinking from stripping or renaming it.
 */
package com.lanrilor.net

import androidx.annotation.Keep

@Keep
data class Authentication(
    val ssoenabled: Boolean,
    val authenticationurl: String
)
