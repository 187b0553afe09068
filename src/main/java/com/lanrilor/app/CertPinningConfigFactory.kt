/*
 * Produces a CertPinRepositoryImpl through its no-argument constructor. Neither the scope nor the
 * definition parameters are consulted, so each call yields a fresh repository instance.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.hostpinning.CertPinRepositoryImpl
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CertPinningConfigFactory : Lambda<CertPinRepositoryImpl>(2), Function2<Scope, DefinitionParameters, CertPinRepositoryImpl> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CertPinRepositoryImpl = CertPinRepositoryImpl()
}
