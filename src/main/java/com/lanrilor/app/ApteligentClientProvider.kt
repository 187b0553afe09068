/*
 * Koin factory that ignores its scope and parameters and returns a new ApteligentServiceClient
 * each time it is invoked.
 */
package com.lanrilor.app

import com.lanrilor.apteligent.ApteligentServiceClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ApteligentClientProvider : (Scope, DefinitionParameters) -> ApteligentServiceClient
{
    override fun invoke(scope: Scope, params: DefinitionParameters): ApteligentServiceClient
    {
        return ApteligentServiceClient()
    }
}
