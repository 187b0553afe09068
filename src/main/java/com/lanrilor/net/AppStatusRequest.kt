/*
 * Request body for AppStatusMessage, which Gson serializes with the property names as written.
 */
package com.lanrilor.net

import androidx.annotation.Keep

@Keep
data class AppStatusRequest(val BundleId: String, val AppVersionId: String, val GroupId: String)
