/*
 * Moshi-mapped response holding three PrivacyItem lists and an integer ownership mask, each bound
 * to a capitalised JSON key through @Json.
 */
package com.lanrilor.privacy.datamodels

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrivacyAPIResponse(
    @Json(name = "WhatWeCannotSee") val whatWeCannotSee: List<PrivacyItem>,
    @Json(name = "WhatWeCollect") val whatWeCollect: List<PrivacyItem>,
    @Json(name = "HowWeCanProtectYou") val howWeCanProtectYou: List<PrivacyItem>,
    @Json(name = "OwnershipTypeMask") val ownershipTypeMask: Int
)
