/*
 * Persists per-feature user choices, which the registry consults after its extensions.
 */
package com.lanrilor.feature

interface FeatureStorage {
    fun setEnabled(id: String, enabled: Boolean)

    fun resolveEnabled(id: String, defaultEnable: Boolean): Boolean

    fun contains(id: String): Boolean
}
