/*
 * Holds one private string constant, visible only inside this object.
 */
package com.lanrilor.net

object AnalyticsConstants {
    private const val analyticsCredentialToken = "AnalyticsCredentialToken"
}
