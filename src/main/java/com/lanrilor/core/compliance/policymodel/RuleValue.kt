/*
 * A name and value string pair, serialized by RuleValueJsonAdapter.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RuleValue(
    val name: String,
    val value: String
)
