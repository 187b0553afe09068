package com.lanrilor.feature.models

/**
 * A server rules record with an optional payload and an integer version.
 */
data class FeatureConfigFromServer(
    val rulesPayload: String?,
    val version: Int,
    val createdAt: Long,
    val modifiedAt: Long
)
