/*
 * Koin factory that builds a DSPinnedPublicKeyMessage from a base URL string and an HMACHeader,
 * taken as the first and second definition parameters in that order.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.service.DSPinnedPublicKeyMessage
import com.lanrilor.net.HMACHeader
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DSPinnedKeyMessageProvider : (Scope, DefinitionParameters) -> DSPinnedPublicKeyMessage
{
    override fun invoke(scope: Scope, params: DefinitionParameters): DSPinnedPublicKeyMessage
    {
        val baseUrl = params.component1<String>()
        val hmacHeader = params.component2<HMACHeader>()

        return DSPinnedPublicKeyMessage(baseUrl, hmacHeader)
    }
}
