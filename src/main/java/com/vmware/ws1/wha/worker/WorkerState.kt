/*
 * Holds one working status: WORKING, NOT_WORKING or UNKNOWN.
 */
package com.vmware.ws1.wha.worker

public class WorkerState(
    public val status: Status
) {
    public enum class Status {
        UNKNOWN,
        WORKING,
        NOT_WORKING
    }
}
