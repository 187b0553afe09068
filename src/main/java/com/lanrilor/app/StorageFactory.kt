/*
 * Creates a ScepEnrollmentInfoStore around the SDKContext looked up in the scope by type;
 * parameters are ignored, and an SDKContext definition must be registered.
 */
package com.lanrilor.app

import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.storage.ScepEnrollmentInfoStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StorageFactory : (Scope, DefinitionParameters) -> ScepEnrollmentInfoStore {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ScepEnrollmentInfoStore {
        val sdkContext: SDKContext = scope.get()
        return ScepEnrollmentInfoStore(sdkContext)
    }
}
