package com.lanrilor.privacy

/**
 * Marker annotation retained at runtime.
 */
internal annotation class RuntimeMarker
