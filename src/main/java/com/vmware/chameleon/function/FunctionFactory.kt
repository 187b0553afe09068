package com.vmware.chameleon.function

/**
 * Creates [Function]s
 */
interface FunctionFactory {

    /**
     * Create a new [Function] for the provided [context]
     */
    fun create(context: Any): Function
}
