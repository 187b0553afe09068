/*
 * Holds a private log tag constant, readable only inside this object.
 */
package com.lanrilor.core.compliance

object ComplianceExecutorLogTag {
    private const val TAG = "ComplianceExecutor"
}
