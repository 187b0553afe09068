/*
 * Koin factory that builds a TrustServiceDSMessage from its first definition parameter, a base URL
 * string, and leaves the scope and any further parameters unused.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.service.TrustServiceDSMessage
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TrustServiceDSMessageProvider : (Scope, DefinitionParameters) -> TrustServiceDSMessage
{
    override fun invoke(scope: Scope, params: DefinitionParameters): TrustServiceDSMessage
    {
        val baseUrl = params.component1<String>()
        return TrustServiceDSMessage(baseUrl)
    }
}
