/*
 * Installs the logger held by KoinBootstrap.koinLogger on a Koin application, either called
 * directly or passed as a function value.
 */
package com.lanrilor.app

import org.koin.core.KoinApplication

object KoinLoggerInstaller : (KoinApplication) -> Unit
{

      fun installLogger(koinApplication: KoinApplication)
      {
            koinApplication.logger(KoinBootstrap.koinLogger)
      }

      override fun invoke(koinApplication: KoinApplication) = installLogger(koinApplication)
}
