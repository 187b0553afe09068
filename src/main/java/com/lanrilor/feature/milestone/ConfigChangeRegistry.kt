/*
 * Adds a listener registry to StateResolver, so callers can subscribe to and unsubscribe from
 * configuration change notifications.
 */
package com.lanrilor.feature.milestone

import com.lanrilor.feature.StateResolver

interface ConfigChangeRegistry : StateResolver {

    interface ConfigChangeListener {
        fun onConfigChanged()
    }

    fun addListener(configChangeListener: ConfigChangeListener)

    fun removeListener(configChangeListener: ConfigChangeListener)
}
