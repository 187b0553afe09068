/*
 * Creates a new PolicySigningHelper with its no-argument constructor each time it is invoked,
 * reading nothing from the scope or the parameters.
 */
package com.lanrilor.app

import com.lanrilor.bizlib.policysigning.PolicySigningHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PolicySigningFactory : (Scope, DefinitionParameters) -> PolicySigningHelper {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PolicySigningHelper {
        return PolicySigningHelper()
    }
}
