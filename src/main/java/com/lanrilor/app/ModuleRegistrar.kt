package com.lanrilor.app

import org.koin.core.KoinApplication

object ModuleRegistrar : (KoinApplication) -> Unit
{

      fun registerModule(koinApplication: KoinApplication)
      {
            // Calls the member named k with the logger from KoinBootstrap.
            koinApplication.k(KoinBootstrap.getKoinLogger())
      }

      // Lets the object be passed wherever a KoinApplication callback is expected.
      override fun invoke(koinApplication: KoinApplication) = registerModule(koinApplication)
}
