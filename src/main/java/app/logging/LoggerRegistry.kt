/*
 * Holds the shared list that Log iterates, in insertion order. Adding a logger twice makes Log
 * call it twice.
 */
package app.logging

object LoggerRegistry {
    private val _loggers: MutableList<Logger> = mutableListOf()

    /**
     * Returns the backing list itself, typed read-only, not a copy.
     */
    val loggers: List<Logger>
        get() = _loggers

    fun addLogger(logger: Logger) {
        _loggers.add(logger)
    }

    fun removeLogger(logger: Logger) = _loggers.remove(logger)
}
