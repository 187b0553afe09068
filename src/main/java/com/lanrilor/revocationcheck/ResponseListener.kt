/*
 * Callback that receives a revocation check response together with an integer role.
 */
package com.lanrilor.revocationcheck

interface ResponseListener {
    fun onResponse(role: Int, response: RevocationCheckResponse)
}
