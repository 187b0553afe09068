/*
 * Keeps the process-wide, ordered list of loggers that Log2 writes to.
 */
package app.logging

object LoggerRegistry {
    private val _loggers: MutableList<Logger2> = mutableListOf()

    /**
     * Returns the backing list itself behind a read-only type, so callers see later additions and
     * removals.
     */
    val loggers: List<Logger2>
        get() = _loggers

    fun addLogger(logger: Logger2) {
        _loggers.add(logger)
    }

    /**
     * Adding the same logger twice makes it receive each message twice; remove drops one
     * occurrence and returns whether one was found.
     */
    fun removeLogger(logger: Logger2) = _loggers.remove(logger)
}
