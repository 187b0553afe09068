/*
 * Builds a DefaultTokenStorage from the SDKContext resolved in the current scope, taking nothing
 * from the caller's parameters; resolution fails if no SDKContext is defined.
 */
package com.lanrilor.app

import com.lanrilor.hubservices.uem.DefaultTokenStorage
import com.lanrilor.sdk.context.SDKContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UemHubServiceFactory : (Scope, DefinitionParameters) -> DefaultTokenStorage {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DefaultTokenStorage {
        val sdkContext: SDKContext = scope.get()
        return DefaultTokenStorage(sdkContext)
    }
}
