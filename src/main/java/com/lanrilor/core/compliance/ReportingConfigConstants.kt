package com.lanrilor.core.compliance

/*
 * Constant values for reporting configuration
 */

/** Logcat tag name */
private const val TAG = "AWReportingConfig"

/**
 * Upper bound on attempts; private to this file.
 */
private const val MAX_RETRIES = 3
