package com.vmware.chameleon.function

/**
 * One argument a script passes to a [Function]: a string, a byte array or a pointer object.
 */
class FunctionArg(val data: Any?)
