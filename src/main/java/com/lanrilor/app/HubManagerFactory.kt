/*
 * Constructs a DefaultHubServiceClient from the RequestFactory found in the current scope;
 * parameters are ignored, and a missing RequestFactory definition makes the lookup, and thus this
 * factory, fail.
 */
package com.lanrilor.app

import com.lanrilor.hubservices.client.DefaultHubServiceClient
import com.lanrilor.hubservices.client.RequestFactory
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object HubManagerFactory : (Scope, DefinitionParameters) -> DefaultHubServiceClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DefaultHubServiceClient {
        val requestFactory: RequestFactory = scope.get()
        return DefaultHubServiceClient(requestFactory)
    }
}
