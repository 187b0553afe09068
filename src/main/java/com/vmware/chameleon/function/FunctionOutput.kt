package com.vmware.chameleon.function

/**
 * What a [Function] hands back to the script: an error code with its message, or an object
 * passed on as a pointer.
 */
class FunctionOutput private constructor(
    val errorCode: Int,
    val errorMessage: String?,
    val pointer: Any?
) {
    val isError: Boolean
        get() = errorCode != 0

    companion object {
        @JvmStatic
        fun asError(code: Int, message: String): FunctionOutput = FunctionOutput(code, message, null)

        @JvmStatic
        fun asPointer(value: Any?): FunctionOutput = FunctionOutput(0, null, value)
    }
}
