/*
 * Produces a new AppMetaDataReader on each call, built with no arguments and without consulting
 * the scope or the parameters.
 */
package com.lanrilor.app

import com.lanrilor.sdk.AppMetaDataReader
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SdkFactory : (Scope, DefinitionParameters) -> AppMetaDataReader {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AppMetaDataReader {
        return AppMetaDataReader()
    }
}
