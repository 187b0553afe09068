/*
 * Returns a newly constructed CertificateRepositoryLocator with no arguments; scope and parameters
 * are unused, so this factory needs no other definitions in place.
 */
package com.lanrilor.app

import com.lanrilor.sdk.certificate.CertificateRepositoryLocator
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CertificateSupportFactory : (Scope, DefinitionParameters) -> CertificateRepositoryLocator {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): CertificateRepositoryLocator = CertificateRepositoryLocator()
}
