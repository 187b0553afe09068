/*
 * Starts the global Koin container, or reuses one that is already running, with a logger that
 * forwards only ERROR and INFO to LanriLorLog. It then loads AppKoinModule into the container.
 * restartKoin stops the container and repeats that startup, so singletons are rebuilt on their
 * next lookup.
 */
package com.lanrilor.app

import android.app.Application
import com.lanrilor.util.LanriLorLog
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.loadKoinModules
import org.koin.core.logger.Level
import org.koin.core.logger.Logger
import org.koin.dsl.module

object KoinBootstrap {
    const val udidKey = "udid"
    private const val LOG_TAG = "DI"
    private val koinModule = module(moduleDeclaration = AppKoinModule)
    lateinit var application: Application
        private set

    val koinLogger: Logger = object : Logger() {
        override fun log(level: Level, msg: String) {
            when (level) {
                Level.ERROR -> LanriLorLog.error(LOG_TAG, msg)
                Level.INFO -> LanriLorLog.info(LOG_TAG, msg)
                else -> {
                    // Do nothing
                }
            }
        }
    }

    /**
     * If a container already runs, only its logger is replaced and its existing Android context is
     * kept; the module is loaded in both cases.
     */
    fun startKoin(application: Application) {
        this.application = application
        val koin = KoinContextHandler.getOrNull()
        if (koin == null) {
            org.koin.core.context.startKoin {
                logger(koinLogger)
                androidContext(this@KoinBootstrap.application)
            }
        } else {
            koin._logger = koinLogger
        }
        loadKoinModules(koinModule)
    }

    /**
     * startKoin must run first, because application is lateinit and reading it earlier throws.
     */
    fun restartKoin() {
        KoinContextHandler.stop()
        startKoin(application)
    }

}
