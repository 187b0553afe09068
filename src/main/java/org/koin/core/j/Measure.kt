package org.koin.core.j

import kotlin.time.DurationUnit
import kotlin.time.TimeSource

/**
 * Measure a code block and return execution duration
 * @param code to execute
 * @return duration in ms
 */
fun measureDuration(code: () -> Unit): Double {
    // A monotonic mark is unaffected by wall-clock changes, so the measured duration never goes
    // negative.
    val mark = TimeSource.Monotonic.markNow()
    code()
    // Fractional milliseconds are kept, so a 1.5 ms block returns 1.5 rather than 1.
    return mark.elapsedNow().toDouble(DurationUnit.MILLISECONDS)
}

/**
 * Measure a code block and print its execution duration
 * @param message prefix
 * @param code to execute
 */
fun measureDuration(message: String, code: () -> Unit) {
    println("$message - ${measureDuration(code)} ms")
}

/**
 * Measure a code block, print its execution duration and return its result
 * @param message prefix
 * @param code to execute
 * @return execution result
 */
fun <T> measureDurationForResult(message: String, code: () -> T): T {
    // Delegates to measureDurationForResult(code) so the result is measured and returned from a single run of the block.
    val measure = measureDurationForResult(code)
    println("$message - ${measure.second} ms")
    return measure.first
}

/**
 * Measure a code block and return execution duration and result
 * @param code to execute
 * @return execution result and duration in ms
 */
fun <T> measureDurationForResult(code: () -> T): Pair<T, Double> {
    val mark = TimeSource.Monotonic.markNow()
    // If the block throws, the exception propagates and no duration is returned.
    val result = code()
    return result to mark.elapsedNow().toDouble(DurationUnit.MILLISECONDS)
}
