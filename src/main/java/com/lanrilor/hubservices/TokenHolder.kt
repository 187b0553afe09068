/*
 * Contract for storing a single token, reading it back as a nullable value, and clearing it.
 */
package com.lanrilor.hubservices

import com.lanrilor.hubservices.model.HubServiceToken

interface TokenHolder {
    fun setToken(token: HubServiceToken)
    fun getToken(): HubServiceToken?
    fun clear()
}
