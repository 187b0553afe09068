/*
 * Privately holds the same tag string ComplianceManager passes to its log calls.
 */
package com.lanrilor.core.compliance

object ComplianceManagerLogTag {
    private const val TAG = "ComplianceManager"
}
