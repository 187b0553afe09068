package com.lanrilor.bizlib.policysigning

/**
 * Callback for policy signing failures.
 */
interface PolicySigningCallback {
    /**
     * Failure callback.
     */
    fun onFailure(failure: PolicySigningResult)
}
