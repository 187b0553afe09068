/*
 * Supplies SdkContextOperations by constructing a fresh one with no arguments; neither the scope
 * nor the definition parameters are read, so callers need pass nothing.
 */
package com.lanrilor.app

import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AwSdkContextFactory : (Scope, DefinitionParameters) -> SdkContextOperations {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SdkContextOperations =
        SdkContextOperations()
}
