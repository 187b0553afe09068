package com.lanrilor.core.compliance

/**
 * What the app does when a compliance policy fails.
 */
enum class ComplianceAction {
    BLOCK,
    WIPE,
    WIPE_APP_DATA,
    UNKNOWN
}
