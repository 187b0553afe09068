/*
 * Returns the scope's SDKDataModel cast to SessionStore, so the cast throws if that instance does
 * not implement it.
 */
package com.lanrilor.app

import com.lanrilor.sdk.context.SessionStore
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SdkDataModelProvider : (Scope, DefinitionParameters) -> SessionStore
{
    override fun invoke(scope: Scope, params: DefinitionParameters): SessionStore
    {
        return scope.get<SDKDataModel>() as SessionStore
    }
}
