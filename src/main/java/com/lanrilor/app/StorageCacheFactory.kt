/*
 * Builds a DefaultSDKKeyStore for a Koin definition and backs it with the CertificateStore that
 * the same scope resolves.
 */
package com.lanrilor.app

import com.lanrilor.storage.CertificateStore
import com.lanrilor.storage.DefaultSDKKeyStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StorageCacheFactory : (Scope, DefinitionParameters) -> DefaultSDKKeyStore {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DefaultSDKKeyStore {
        // The definition parameters are not passed on, so only the scope's CertificateStore
        // binding shapes the result.
        val certificateStore: CertificateStore = scope.get()
        return DefaultSDKKeyStore(certificateStore)
    }
}
