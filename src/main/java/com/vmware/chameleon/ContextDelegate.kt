/*
 * Wraps a native scripting context behind asynchronous calls that all run on one shared
 * single-thread executor, so native calls run one at a time in submission order.
 * chameleonContextCreate stores the Android context and queues copying of bundled assets into the
 * app's files directory. startChameleonContext then builds a ConfigurationExt with absolute paths
 * under that directory, starts the native context and registers the default "http" function. The
 * remaining methods queue one native call each and hand back a Future, except
 * stopChameleonContext, which blocks until the native stop has finished.
 */
package com.vmware.chameleon

import android.content.Context
import android.content.pm.ApplicationInfo
import com.vmware.chameleon.function.Function
import com.vmware.chameleon.function.FunctionFactory
import com.vmware.chameleon.http.HttpFunction
import com.vmware.nativelibs.NativeLibraries
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.logging.Level
import java.util.logging.Logger

/**
 * This class calls the chameleon_jni entry points to communicate with driver. It also defines
 * the javascript thread executor
 */
internal open class ContextDelegate : ChameleonContext {

   /**
    * Set by chameleonContextCreate; any method that reads it before that call throws because the
    * property is still uninitialized.
    */
   private lateinit var appContext: Context

   /**
    * Read and written only inside executor tasks, so the single executor thread is its only
    * accessor.
    */
   private var driverStarted: Boolean = false

   //  member for checking if application is debuggable
   private val isDEBUG: Boolean
      get() = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

   /**
    * A second call while the driver is running completes with false and does not restart it. For
    * example, driverLoc "main.js" becomes "<filesDir>/drivers/main.js". Because the executor runs
    * tasks in order, calling chameleonContextCreate first means the asset copies finish before
    * this task runs.
    */
   override fun startChameleonContext(config: Configuration): Future<Boolean> {
      val future = executor.submit(Callable<Boolean> {
         if (driverStarted) return@Callable false
         val filesDir = appContext.filesDir
         val filesDirStr = filesDir.absolutePath
         val fExt = ConfigurationExt(
                 pin = config.pin,
                 fileLoc = File(filesDir, "drivers/${config.driverLoc}").absolutePath,
                 fileDir = filesDirStr)

         // Key store and trust store paths and passwords are set only when a location is
         // configured; otherwise those fields keep whatever ConfigurationExt defaults to.
         config.keyStoreLoc?.let {
            fExt.keyStoreLoc = File(filesDir, "keystore/$it").absolutePath
            fExt.keyStorePass = config.keyStorePass
         }
         config.trustStoreLoc?.let {
            fExt.trustStoreLoc = File(filesDir, "truststore/$it").absolutePath
            fExt.trustStorePass = config.trustStorePass
         }
         fExt.moduleLibNames = config.moduleLibNames.toTypedArray()
         nativeStartChameleonContext(fExt)
         // Functions are registered after the native start, and driverStarted is set only if
         // neither step throws.
         registerDefaultFunctions()
         driverStarted = true
         true
      })
      return future
   }

   /**
    * Every asset is copied on each call, overwriting earlier copies. mkdir creates only the last
    * path level, which is enough because filesDir already exists.
    */
   override fun chameleonContextCreate(app: Context) {
      appContext = app
      executor.execute{
         // modules
         val modulesDir = File(app.filesDir, "modules")
         if (!modulesDir.exists())
            modulesDir.mkdir()
         app.assets?.list("modules")?.forEach { loc ->
            app.assets.open("modules/$loc").use { input ->
               File(modulesDir, loc).outputStream().use { output -> input.copyTo(output) }
            }
         }

         // js
         val jsDir = File(app.filesDir, "js")
         if (!jsDir.exists())
            jsDir.mkdir()
         app.assets?.list("js")?.forEach { loc ->
            app.assets.open("js/$loc").use { input ->
               File(jsDir, loc).outputStream().use { output -> input.copyTo(output) }
            }
         }

         // drivers
         val driversDir = File(app.filesDir, "drivers")
         if (!driversDir.exists())
            driversDir.mkdir()
         // Only driver files ending in ".js" are copied; modules and js assets are copied
         // unfiltered.
         app.assets?.list("drivers")?.filter { it.endsWith(".js") }?.forEach { loc ->
            app.assets.open("drivers/$loc").use { input ->
               File(driversDir, loc).outputStream().use { output -> input.copyTo(output) }
            }
         }
         // keystore and truststore
         val keyStorDir = File(app.filesDir, "keystore")
         if (!keyStorDir.exists())
            keyStorDir.mkdir()

         // Only PKCS#12 files (".p12" or ".pfx") are copied into the key store and trust store
         // directories.
         app.assets?.list("keystore")?.filter { it.endsWith(".p12") || it.endsWith(".pfx") }?.forEach { loc ->
            app.assets.open("keystore/$loc").use { input ->
               File(keyStorDir, loc).outputStream().use { output -> input.copyTo(output) }
            }
         }
         val trustStorDir = File(app.filesDir, "truststore")
         if (!trustStorDir.exists())
            trustStorDir.mkdir()
         app.assets?.list("truststore")?.filter { it.endsWith(".p12") || it.endsWith(".pfx") }?.forEach { loc ->
            app.assets.open("truststore/$loc").use { input ->
               File(trustStorDir, loc).outputStream().use { output -> input.copyTo(output) }
            }
         }
         // pin set
         app.assets.open("ws1_staging_pins.json").use { input ->
            File(app.filesDir, "ws1_staging_pins.json").outputStream().use { output -> input.copyTo(output) }
         }
         // init function registry
         FunctionRegistry.instance.setContext(app)
      }

   }

   /**
    * Blocks the caller until the executor has run the stop. Calling it from the executor thread
    * would wait forever, since that thread is the one that must run the task.
    */
   @Throws(InterruptedException::class, ExecutionException::class)
   override fun stopChameleonContext() {
      executor.submit(Runnable {
         nativeStop()
         driverStarted = false
      }).get() // to make sure it is finished
   }

   override fun hasEvent(eventId: String): Future<Boolean> = executor.submit(Callable {
      nativeHasDeviceDriverEvent(eventId)
   })

   /**
    * These mapping and emit calls always complete with true once the native call returns; a native
    * exception reaches the caller as an ExecutionException from Future.get.
    */
   override fun emitEvent(eventId: String, eventData: String, isJSON: Boolean): Future<Boolean> = executor.submit(Callable {
      nativeEmitDeviceDriverEvent(eventId, eventData, isJSON)
      true
   })

   override fun setStoragePathMapping(prefix: String, path: String): Future<Boolean> = executor.submit(Callable {
      nativeSetStoragePathMapping(prefix, path)
      true
   })

   override fun setResourcePathMapping(prefix: String, path: String): Future<Boolean> = executor.submit(Callable {
      nativeSetResourcePathMapping(prefix, path)
      true
   })

   override fun evaluateScript(script: String): Future<Boolean> {
      LOG.entering(ContextDelegate::class.java.simpleName, "evaluateScript")
      return executor.submit(Callable {
          val success = nativeEvaluateJavascript(script)
          // isDEBUG reads the application flags on every call, so the script text is logged only
          // in debuggable builds.
          if (isDEBUG) {
              LOG.log(Level.INFO, "nativeEvaluateJavascript: $script, success=$success")
          }
          success
      })
   }

   override fun registerFunction(name: String, factory: FunctionFactory) {
      FunctionRegistry.instance.register(name, factory)
   }

   /**
    * The factory casts its argument to an Android Context, so creating "http" with any other
    * object throws ClassCastException.
    */
   private fun registerDefaultFunctions() {
      registerFunction("http", object : FunctionFactory {
         override fun create(context: Any): Function {
            return HttpFunction((context as Context))
         }
      })
   }

   /**
    * Companion singleton object
    */
   private companion object {
      val LOG: Logger = Logger.getLogger("ChameleonContext")
      /**
       * A single worker thread orders all native calls and the driverStarted updates without
       * locks.
       */
      val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
         Thread(r, "ChameleonContextExecutor")
      }

      /**
       * Runs when the companion is first initialized, that is on first use of LOG or executor, so
       * the native libraries are loaded before any task submitted to the executor runs.
       */
      init {
         LOG.info("Loading chameleon native lib")
         NativeLibraries.load("crypto.1.0.2")
         NativeLibraries.load("chameleon_jni")
      }
   }


   /**
    * Methods implemented by the chameleon_jni stand-in and need to be called in executor
    */
   private fun nativeStartChameleonContext(config: ConfigurationExt) = ChameleonJni.startChameleonContext(config)

   private fun nativeStop() = ChameleonJni.stop()

   private fun nativeHasDeviceDriverEvent(eventId: String): Boolean = ChameleonJni.hasDeviceDriverEvent(eventId)

   private fun nativeEmitDeviceDriverEvent(eventId: String, eventData: String, isJSON: Boolean) = ChameleonJni.emitDeviceDriverEvent(eventId, eventData, isJSON)

   private fun nativeSetStoragePathMapping(prefix: String, path: String) = ChameleonJni.setStoragePathMapping(prefix, path)

   private fun nativeSetResourcePathMapping(prefix: String, path: String) = ChameleonJni.setResourcePathMapping(prefix, path)

   private fun nativeEvaluateJavascript(script: String): Boolean = ChameleonJni.evaluateJavascript(script)
}
