/*
 * A Gson-mapped record whose snake_case JSON keys map to camelCase fields. Its rules field holds a
 * FeatureConfig.
 */
package com.lanrilor.feature.models

import com.google.gson.annotations.SerializedName

data class Data(
    val id: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("created_by") val createdBy: String,
    @SerializedName("modified_at") val modifiedAt: Long,
    @SerializedName("modified_by") val modifiedBy: String,
    @SerializedName("rules") val rules: FeatureConfig
)
