/*
 * Koin factory that ignores its scope and parameters and returns a new PolicySigningCheckMessage
 * each time it is invoked.
 */
package com.lanrilor.app

import com.lanrilor.bizlib.policysigning.PolicySigningCheckMessage
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PolicySigningCheckMessageProvider : (Scope, DefinitionParameters) -> PolicySigningCheckMessage
{
    override fun invoke(scope: Scope, params: DefinitionParameters): PolicySigningCheckMessage
    {
        return PolicySigningCheckMessage()
    }
}
