/*
 * Koin factory that builds a TSPinnedPublicKeyMessage from two String parameters, with the URL
 * first and the certificate pinning header second.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.service.TSPinnedPublicKeyMessage
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TSPinnedKeyMessageProvider : (Scope, DefinitionParameters) -> TSPinnedPublicKeyMessage
{
    override fun invoke(scope: Scope, params: DefinitionParameters): TSPinnedPublicKeyMessage
    {

        val url = params.component1<String>()
        val certPinningHeader = params.component2<String>()
        return TSPinnedPublicKeyMessage(url, certPinningHeader)
    }
}
