/*
 * Koin factory giving UemEnvironmentProvider the SDKContext from the current scope.
 * CertificateStoreFactory, RevocationCheckerFactory and SecuredStatusCacheFactory request the same
 * dependency, and the definition parameters are ignored.
 */
package com.lanrilor.app

import com.lanrilor.hubservices.uem.UemEnvironmentProvider
import com.lanrilor.sdk.context.SDKContext
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UemEnvironmentProviderFactory : Lambda<UemEnvironmentProvider>(2), Function2<Scope, DefinitionParameters, UemEnvironmentProvider> {
    override fun invoke(scope: Scope, it: DefinitionParameters): UemEnvironmentProvider = UemEnvironmentProvider(scope.get<SDKContext>())
}
