package com.lanrilor.sdk.context

interface SessionStore {

    val serverUrl: String

    val masterHmac: ByteArray?

    val masterHmacTimestamp: Long

    val groupId: String

    /**
     * Token and timestamp are stored together so masterHmacTimestamp describes the current
     * masterHmac.
     */
    fun setMasterHmac(token: ByteArray, timestamp: Long)

    /**
     * May return null when no application HMAC token has been set.
     */
    fun getHmacToken(): ByteArray?

    fun setHmacToken(token: ByteArray?)
}
