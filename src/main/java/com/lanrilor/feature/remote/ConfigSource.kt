/*
 * Defines a source that can be switched on or off and fetches rule text asynchronously, possibly
 * completing with null.
 */
package com.lanrilor.feature.remote

import kotlinx.coroutines.Deferred

interface ConfigSource {
    fun isEnabled(): Boolean

    fun fetchRulesAsync(): Deferred<String?>
}
