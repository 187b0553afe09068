package com.lanrilor.core.compliance

/*
 * Constant values for Compliance work manager work
 */

/**
 * WorkManager work name for inactive compliance work
 */
const val INACTIVE_WORK_NAME = "InactiveComplianceWork"
