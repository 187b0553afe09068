/*
 * Creates a CertificateStore bound to the SDKContext resolved from the current Koin scope.
 * Resolution fails if no SDKContext definition is available there.
 */
package com.lanrilor.app

import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.storage.CertificateStore
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CertificateStoreFactory : Lambda<CertificateStore>(2), Function2<Scope, DefinitionParameters, CertificateStore> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CertificateStore = CertificateStore(scope.get<SDKContext>())
}
