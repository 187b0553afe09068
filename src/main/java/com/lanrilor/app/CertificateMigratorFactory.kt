/*
 * Koin factory returning a CertificateMigrator made by its no-argument constructor. It takes
 * nothing from the scope and ignores the definition parameters.
 */
package com.lanrilor.app

import com.lanrilor.storage.CertificateMigrator
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CertificateMigratorFactory : Lambda<CertificateMigrator>(2), Function2<Scope, DefinitionParameters, CertificateMigrator> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CertificateMigrator = CertificateMigrator()
}
