/*
 * Declares a script context that is created with an Android Context, started with a Configuration
 * and then driven with scripts, events, registered functions and path mappings. Most operations
 * return Future<Boolean>, so callers must call get to wait for the outcome.
 */
package com.vmware.chameleon

import android.content.Context
import com.vmware.chameleon.function.FunctionFactory
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

interface ChameleonContext {

    fun chameleonContextCreate(app: Context)

    fun emitEvent(eventId: String, eventData: String, isJSON: Boolean): Future<Boolean>

    fun evaluateScript(script: String): Future<Boolean>

    fun hasEvent(eventId: String): Future<Boolean>

    fun registerFunction(name: String, factory: FunctionFactory)

    fun setResourcePathMapping(prefix: String, path: String): Future<Boolean>

    fun setStoragePathMapping(prefix: String, path: String): Future<Boolean>

    fun startChameleonContext(config: Configuration): Future<Boolean>

    /**
     * Declares the checked exceptions of a blocking wait, so Java callers must handle them.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun stopChameleonContext()
}
