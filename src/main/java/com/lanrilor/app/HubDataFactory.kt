/*
 * Wraps the TokenHolder resolved from the scope in a new AuthenticationService; the object is
 * internal, so only its own module can reference it, and a TokenHolder definition must exist.
 */
package com.lanrilor.app

import com.lanrilor.hubservices.TokenHolder
import com.lanrilor.hubservices.auth.AuthenticationService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HubDataFactory : (Scope, DefinitionParameters) -> AuthenticationService {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AuthenticationService {
        val tokenHolder: TokenHolder = scope.get()
        return AuthenticationService(tokenHolder)
    }
}
