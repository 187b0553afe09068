/*
 * Log tag that AuthenticationService passes to its Logger calls.
 */
package com.lanrilor.hubservices.auth

internal object AuthenticationServiceConstants{
    const val TAG = "AuthenticationService"
}
