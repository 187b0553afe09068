/*
 * Privately holds the same base tag ComplianceLogger.buildTag returns for empty tags.
 */
package com.lanrilor.core.compliance

object ComplianceLogTag {
    private const val TAG = "AW_COMP"
}
