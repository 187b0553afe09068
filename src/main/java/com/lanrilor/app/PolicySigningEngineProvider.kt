/*
 * Koin factory that ignores its parameters and returns a new PolicySigningHandler each time it is
 * invoked.
 */
package com.lanrilor.app

import com.lanrilor.bizlib.policysigning.PolicySigningHandler
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PolicySigningEngineProvider : (Scope, DefinitionParameters) -> PolicySigningHandler
{
    override fun invoke(scope: Scope, params: DefinitionParameters): PolicySigningHandler
    {
        return PolicySigningHandler()
    }
}
