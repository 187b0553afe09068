package app.logging

interface Logger {
    /**
     * When false, Log skips any message flagged containsPII for this logger.
     */
    var allowsPII: Boolean

    fun d(tag: String, message: String, throwable: Throwable? = null)

    fun e(tag: String, message: String, throwable: Throwable? = null)

    fun i(tag: String, message: String, throwable: Throwable? = null)

    fun v(tag: String, message: String, throwable: Throwable? = null)

    fun w(tag: String, message: String, throwable: Throwable? = null)
}
