/*
 * Enumerates action kinds with their JSON names and matching ComplianceAction values.
 */
package com.lanrilor.core.compliance.policymodel

import com.lanrilor.core.compliance.ComplianceAction
import com.squareup.moshi.Json

enum class ActionType {
    @Json(name = "BlockSdkApplication")
    BLOCK,

    @Json(name = "WipeSdkApplication")
    WIPE,

    @Json(name = "WipeTargetedSdkApplication")
    WIPE_APP_DATA,

    UNKNOWN;

    internal val complianceAction: ComplianceAction
        get() =
            when (this) {
                BLOCK -> ComplianceAction.BLOCK
                WIPE -> ComplianceAction.WIPE
                WIPE_APP_DATA -> ComplianceAction.WIPE_APP_DATA
                UNKNOWN -> ComplianceAction.UNKNOWN
            }
}
