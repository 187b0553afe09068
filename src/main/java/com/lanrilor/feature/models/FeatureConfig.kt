/*
 * Pairs a rules payload string with its version string.
 */
package com.lanrilor.feature.models

data class FeatureConfig(
    val payload: String,
    val payloadVersion: String
)
