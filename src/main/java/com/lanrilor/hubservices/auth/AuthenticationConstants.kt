/*
 * Holds the authentication name string as a compile-time constant.
 */
package com.lanrilor.hubservices.auth

internal object AuthenticationConstants{
    const val AUTH_NAME = "Authentication"
}
