package com.lanrilor.net.securechannel

import kotlin.jvm.JvmStatic

/**
 *
 * You can encrypt outbound message and you can decrypt inbound message.
 */
interface ISecureChannel {

    enum class Version (val value : String) {
        V2 ("application/octet-stream; version=2"),
        V3 ("application/octet-stream; version=3"),
        /**
         * Used as an Accept header to offer versions 3, 2 and 1 in that order of preference.
         */
        ALL ("application/octet-stream; version=3,2,1");

        companion object {
            @JvmStatic
            fun fromVersionHeader(versionHeader: List<String>?) : Version {
                versionHeader?.forEach { content ->
                    when (content?.trim()) {
                        V3.value -> { return V3 }
                    }
                }
                return V2
            }
        }
    }

    /**
     * Flag there is valid secure channel configuration or not.
     * @return true for not empty configuration valid for secure channel.
     */
    fun isEnabled(): Boolean

    /**
     * Encrypts an outbound message with the given key.
     *
     * return a [ByteArray] that is encrypted message
     */
    fun encryptMessage(key: String, msg: ByteArray): ByteArray

    /**
     * Decrypts an inbound message for the given version.
     * return a [ByteArray] that is decrypted message
     */
    fun decodeMessage(msg: ByteArray, version: Version): ByteArray

    /**
     * Callers that know the negotiated version use decodeMessage instead.
     */
    @Deprecated("Use {@link #decodeMessage(byte[], version)} ()} to decode the response")
    fun decodeMessageUnversioned(msg: ByteArray): ByteArray
}
