/*
 * Runtime exception for failures in the SDK context. It can carry an error code, but only the code
 * constructor sets one; the other constructors keep NONE.
 */
package com.lanrilor.sdk.context

open class SDKContextException : RuntimeException {

    var errorCode = SDKErrorCode.NONE
        private set

    constructor(code: SDKErrorCode) : super(code.message) {
        this.errorCode = code
    }

    constructor(detailMessage: String) : super(detailMessage)
    constructor(detailMessage: String, throwable: Throwable) : super(detailMessage, throwable)
    constructor(throwable: Throwable) : super(throwable)

    /**
     * Each code pairs a number with the message that the exception passes to its superclass.
     */
    enum class SDKErrorCode constructor(val code: Int, val message: String) {
        NONE(0, "None"),
        SDK_DECRYPTION_FAILED(1, "SDK Initialization failed.");
    }
}
