package com.lanrilor.app

import com.lanrilor.ixraria.FetchConfigurationMessage
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FetchConfigurationMessageFactory : (Scope, DefinitionParameters) -> FetchConfigurationMessage {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): FetchConfigurationMessage {
        // Parameters are read by position, so callers must pass url, partner type and HMAC key in this
        // order and with these types.
        val (url: String, partnerType: String, hmac: ByteArray) = parameters
        // The fourth argument is resolved from the scope on each call, not taken from the caller.
        return FetchConfigurationMessage(url, partnerType, hmac, scope.androidContext())
    }

}
