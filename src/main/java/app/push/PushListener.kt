/*
 * Declares a message callback and the preference key that stores the push token.
 */
package app.push

interface PushListener {
    fun onMessage(message: String)

    companion object PushConstants {
        const val TOKEN_KEY = "C2dmToken"
    }
}
