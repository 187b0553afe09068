/*
 * A contract for objects that add their features to a given FeatureRegistry.
 */
package com.lanrilor.feature

interface FeatureRegistrar {
    fun register(registry: FeatureRegistry)
}
