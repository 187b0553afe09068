/*
 * Holds the log tag shared by the compliance reporter's log calls.
 */
package com.lanrilor.core.compliance

internal object ReporterTags {
    const val TAG = "ComplianceReporter"
}
