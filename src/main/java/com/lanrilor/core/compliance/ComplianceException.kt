/*
 * Exception that keeps its message in a separate reason property, with an optional cause.
 */
package com.lanrilor.core.compliance

class ComplianceException : Exception {
    val reason: String
    constructor(reason: String) : this(reason, null)

    constructor(reason: String, cause: Throwable?):super(reason, cause) {
        this.reason = reason
    }

}
