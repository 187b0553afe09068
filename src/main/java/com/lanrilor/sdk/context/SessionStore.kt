package com.lanrilor.sdk.context

interface SessionStore {

    val serverUrl: String

    val sessionToken: ByteArray?

    val tokenTimestamp: Long

    val groupId: String

    val deviceId: String

    /**
     * Token and timestamp are stored together so tokenTimestamp describes the current
     * sessionToken.
     */
    fun storeSessionToken(token: ByteArray, timestamp: Long)

    /**
     * May return null when no session key has been set.
     */
    fun getSessionKey(): ByteArray?

    fun setSessionKey(databaseKey: ByteArray?)
}
