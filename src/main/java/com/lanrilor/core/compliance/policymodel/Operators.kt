/*
 * Comparison operators read from JSON by their @Json names, each carrying a symbol string.
 */
package com.lanrilor.core.compliance.policymodel

import com.squareup.moshi.Json

enum class Operators(
    val value: String
) {
    @Json(name = "Is")
    IS("="),

    @Json(name = "IsNot")
    IS_NOT("!="),

    @Json(name = "LessThan")
    LESS_THAN("<"),

    @Json(name = "LessThanOrEqualTo")
    LESS_THAN_OR_EQUAL_TO("<="),

    @Json(name = "GreaterThan")
    GREATER_THAN(">"),

    @Json(name = "GreaterThanOrEqualTo")
    GREATER_THAN_OR_EQUAL_TO(">="),

    /**
     * Shares "<" with LESS_THAN, so the symbol alone does not tell them apart.
     */
    @Json(name = "IsBefore")
    IS_BEFORE("<"),

    UNKNOWN("")
}
