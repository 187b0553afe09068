/*
 * Supplies CertificateUtils through its no-argument constructor, ignoring scope and parameters.
 * RevocationCheckerFactory requests this type from the scope.
 */
package com.lanrilor.app

import com.lanrilor.util.CertificateUtils
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CertificateUtilsFactory : Lambda<CertificateUtils>(2), Function2<Scope, DefinitionParameters, CertificateUtils> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CertificateUtils = CertificateUtils()
}
