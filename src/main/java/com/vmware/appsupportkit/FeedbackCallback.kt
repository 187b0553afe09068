package com.vmware.appsupportkit

/**
 * Receives the outcome of one feedback submission, whether success or an error type.
 */
abstract class FeedbackCallback{

    /**
     * Called when the feedback flow is completed.
     */
    abstract fun onComplete(result: AppSupportKitResult)
}
