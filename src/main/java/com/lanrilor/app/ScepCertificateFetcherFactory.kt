/*
 * Supplies a new ScepCertificateFetcher each time Koin resolves this definition, using neither the
 * scope nor the definition parameters.
 */
package com.lanrilor.app

import com.lanrilor.sdk.certificate.ScepCertificateFetcher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ScepCertificateFetcherFactory : (Scope, DefinitionParameters) -> ScepCertificateFetcher {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ScepCertificateFetcher =
        ScepCertificateFetcher()
}
