package com.vmware.chameleon.function

/**
 * A native-callable function registered with the script context; it gets the script's arguments
 * and returns its output, or null for none.
 */
interface Function {
    fun invoke(args: Array<FunctionArg>?): FunctionOutput?
}
