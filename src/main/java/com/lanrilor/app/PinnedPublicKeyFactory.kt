/*
 * Returns a fresh CertPinningMaintenance built with no arguments on each call; as an internal
 * object it is visible only within its own module.
 */
package com.lanrilor.app

import com.lanrilor.certpinning.CertPinningMaintenance
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PinnedPublicKeyFactory : (Scope, DefinitionParameters) -> CertPinningMaintenance {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CertPinningMaintenance {
        return CertPinningMaintenance()
    }
}
