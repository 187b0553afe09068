/*
 * Holds the policy list read and written under the JSON key policies.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CompliancePolicies(
    val policies: List<Policy>
)
