/*
 * Builds a DerivedCredentialFetcher purely from caller-supplied parameters: the first must be an
 * SDKContext and the second the alias String, because destructuring reads them by position.
 */
package com.lanrilor.app

import com.lanrilor.login.task.DerivedCredentialFetcher
import com.lanrilor.sdk.context.SDKContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LoginSessionFactory : (Scope, DefinitionParameters) -> DerivedCredentialFetcher {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DerivedCredentialFetcher {
        val (sdkContext: SDKContext, alias: String) = parameters
        return DerivedCredentialFetcher(sdkContext, alias)
    }
}
