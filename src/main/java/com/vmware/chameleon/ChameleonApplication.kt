/*
 * An Android Application that is itself a ChameleonContext and forwards every interface call to
 * one private ContextDelegate, so any component can reach the engine through its application
 * context. onCreate creates the delegate's context with this Application before anything else
 * runs. Starting is a separate later step through startChameleon or startChameleonContext.
 */
package com.vmware.chameleon

import android.app.Application
import android.content.Context
import com.vmware.chameleon.function.FunctionFactory
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

open class ChameleonApplication : Application(), ChameleonContext {

  private val contextDelegate = ContextDelegate()

  val defaultConfig = Configuration("12345".toCharArray(), "default.js")

  /**
   * Blocks the calling thread until the delegate's start future completes and returns its result;
   * with no argument it starts with defaultConfig, whose driver is default.js.
   */
  @Throws(InterruptedException::class, ExecutionException::class)
  fun startChameleon(config: Configuration = defaultConfig): Boolean =
      startChameleonContext(config).get()

  override fun onCreate() {
    super.onCreate()

    // Runs after super.onCreate so the delegate receives an Application whose own setup has
    // finished.
    chameleonContextCreate(this)
  }

  override fun chameleonContextCreate(app: Context) =
      contextDelegate.chameleonContextCreate(app)

  override fun emitEvent(eventId: String, eventData: String, isJSON: Boolean): Future<Boolean> =
      contextDelegate.emitEvent(eventId, eventData, isJSON)

  override fun evaluateScript(script: String): Future<Boolean> =
      contextDelegate.evaluateScript(script)

  override fun hasEvent(eventId: String): Future<Boolean> =
      contextDelegate.hasEvent(eventId)

  override fun registerFunction(name: String, factory: FunctionFactory) =
      contextDelegate.registerFunction(name, factory)

  override fun setResourcePathMapping(prefix: String, path: String): Future<Boolean> =
      contextDelegate.setResourcePathMapping(prefix, path)

  override fun setStoragePathMapping(prefix: String, path: String): Future<Boolean> =
      contextDelegate.setStoragePathMapping(prefix, path)

  override fun startChameleonContext(config: Configuration): Future<Boolean> =
      contextDelegate.startChameleonContext(config)

  @Throws(InterruptedException::class, ExecutionException::class)
  override fun stopChameleonContext() =
      contextDelegate.stopChameleonContext()
}
