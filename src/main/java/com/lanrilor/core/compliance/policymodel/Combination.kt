package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.Json

//To be used for determining if atleast one or all rules/conditions are to be evaluated
enum class Combination {
    @Json(name = "Unknown")
    UNKNOWN,

    @Json(name = "All")
    ALL,

    @Json(name = "Any")
    ANY
}
