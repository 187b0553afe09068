/*
 * Holds rules and their Combination; Moshi serializes it through RuleSetJsonAdapter.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RuleSet(
    val rules: List<Rule>,
    val rule_set_type: Combination
)
