package com.vmware.chameleon

import android.content.Context
import com.vmware.chameleon.function.FunctionFactory

/**
 * The functions scripts may call, by name, and the application context their factories create
 * them with.
 */
class FunctionRegistry private constructor() {

    private val factories = HashMap<String, FunctionFactory>()
    private var context: Context? = null

    @Synchronized
    fun setContext(context: Context) {
        this.context = context
    }

    @Synchronized
    fun register(name: String, factory: FunctionFactory) {
        factories[name] = factory
    }

    companion object {
        @JvmStatic
        val instance = FunctionRegistry()
    }
}
