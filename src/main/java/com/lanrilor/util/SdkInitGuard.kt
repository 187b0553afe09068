package com.lanrilor.util

import com.lanrilor.sdk.LanriLorSDKException
import com.lanrilor.sdk.SDKStatusCode
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.sdk.context.SDKContextException
import com.lanrilor.sdk.context.SDKContextHolder

/**
 * Throws if the SDK has not been initialized.
 */
@Throws(SDKContextException::class)
fun ensureSdkInitialized() {
    val context = SDKContextHolder.getInstance()
    // Only the IDLE state counts as uninitialized, and any later state passes.
    if (context.state == SDKContext.State.IDLE) {
        // Use this variant where callers expect SDKContextException.
        throw SDKContextException("SDK not initialized!")
    }
}

/**
 * Throws if the SDK has not been initialized (LanriLorSDKException variant).
 */
@Throws(LanriLorSDKException::class)
fun ensureSdkInitializedOrThrow() {
    val context = SDKContextHolder.getInstance()
    if (context.state == SDKContext.State.IDLE) {
        // Same check as ensureSdkInitialized but reports a status code for callers handling
        // LanriLorSDKException.
        throw LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST)
    }
}
