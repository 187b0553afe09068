package com.lanrilor.app

import com.lanrilor.ixraria.ReportDeviceInfoMessage
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ReportDeviceInfoMessageFactory : (Scope, DefinitionParameters) -> ReportDeviceInfoMessage {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ReportDeviceInfoMessage {
        // Destructuring is positional: callers must supply url, payload and HMAC key in exactly this
        // order and type.
        val (url: String, payload: String, hmac: ByteArray) = parameters

        // The last argument is resolved from the scope, never passed in.
        return ReportDeviceInfoMessage(url, payload, hmac, scope.androidContext())
    }

}
