package app.logging

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class LogTest {

    private val levels = mutableListOf<String>()

    private val logger = object : Logger {
        override var allowsPII = false
        override fun d(tag: String, message: String, throwable: Throwable?) { levels.add("d") }
        override fun e(tag: String, message: String, throwable: Throwable?) { levels.add("e") }
        override fun i(tag: String, message: String, throwable: Throwable?) { levels.add("i") }
        override fun v(tag: String, message: String, throwable: Throwable?) { levels.add("v") }
        override fun w(tag: String, message: String, throwable: Throwable?) { levels.add("w") }
    }

    @After
    fun tearDown() {
        LoggerRegistry.removeLogger(logger)
    }

    @Test
    fun eachLevelReachesTheLoggerAtThatLevel() {
        LoggerRegistry.addLogger(logger)

        Log.error("t", "m")
        Log.warn("t", "m")
        Log.info("t", "m")
        Log.debug("t", "m")
        Log.verbose("t", "m")

        assertEquals(listOf("e", "w", "i", "d", "v"), levels)
    }
}
