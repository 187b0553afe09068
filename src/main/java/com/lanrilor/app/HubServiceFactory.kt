/*
 * Assembles a HubServicesAdministrator from two scope lookups, a ClientConfig and a
 * HubService.AuthenticationService, passed to its constructor in that order; both are resolved by
 * their declared types, so each needs a matching definition in the scope or construction fails.
 */
package com.lanrilor.app

import com.lanrilor.hubservices.ClientConfig
import com.lanrilor.hubservices.HubService
import com.lanrilor.hubservices.HubServicesAdministrator
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object HubServiceFactory : (Scope, DefinitionParameters) -> HubServicesAdministrator {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): HubServicesAdministrator {
        val clientConfig: ClientConfig =
            scope.get()
        val authenticationService: HubService.AuthenticationService =
            scope.get()
        return HubServicesAdministrator(
            clientConfig,
            authenticationService
        )
    }
}
