/*
 * Koin factory that ignores its scope and parameters and returns a new BiometricUtility on each
 * call.
 */
package com.lanrilor.app

import com.lanrilor.login.biometric.BiometricUtility
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LoginConfigProvider : (Scope, DefinitionParameters) -> BiometricUtility
{
    override fun invoke(scope: Scope, params: DefinitionParameters): BiometricUtility
    {
        return BiometricUtility()
    }
}
