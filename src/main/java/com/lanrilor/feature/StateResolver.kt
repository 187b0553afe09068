/*
 * Single-method hook that adjusts a state builder in place for one feature.
 */
package com.lanrilor.feature

fun interface StateResolver {
    fun resolve(stateBuilder: FeatureState.StateBuilder, feature: Feature)
}
