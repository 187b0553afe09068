package com.lanrilor.feature

/**
 * The resolved value of a feature; UNAVAILABLE means the feature cannot be used at all.
 */
enum class StateValue {
    ENABLED,
    DISABLED,
    UNAVAILABLE
}
