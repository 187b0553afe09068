/*
 * A top-level wrapper whose single data field holds the feature record.
 */
package com.lanrilor.feature.models

data class FeaturesConfigModel(
    val data: Data
)
