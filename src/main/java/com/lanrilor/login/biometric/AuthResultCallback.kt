/*
 * Single-method callback that receives an authentication outcome flag and returns a Boolean.
 */
package com.lanrilor.login.biometric

interface AuthResultCallback {

    fun onAuthResult(isAuthSucceeded: Boolean): Boolean
}
