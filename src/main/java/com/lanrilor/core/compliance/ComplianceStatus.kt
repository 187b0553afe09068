/*
 * Lists compliance states whose numeric values are distinct powers of two. Moshi maps them by
 * their @Json names, and status holds display text.
 */
package com.lanrilor.core.compliance

import androidx.annotation.Keep
import com.squareup.moshi.Json

@Keep
enum class ComplianceStatus(val value: Int, val status: String) {

    @Json(name = "Compliant") COMPLIANT(1, "Compliant"),
    @Json(name = "NonCompliant") NON_COMPLIANT(2, "Non-Compliant"),
    @Json(name = "Unknown") UNKNOWN(4, "Unknown"),
    @Json(name = "CompliantWithExceptions") COMPLIANT_WITH_EXCEPTION(8, "Compliant With Exceptions");

}
