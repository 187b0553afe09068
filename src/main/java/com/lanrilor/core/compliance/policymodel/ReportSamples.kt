/*
 * Wraps the list of ApplicationStatus samples held under the sdk_samples key.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportSamples(
    val sdk_samples: List<ApplicationStatus>)
