/*
 * Returns a new DeviceInfo from its no-argument constructor, ignoring the scope and the
 * parameters.
 */
package com.lanrilor.app

import com.lanrilor.util.DeviceInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UtilFactory : (Scope, DefinitionParameters) -> DeviceInfo {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DeviceInfo = DeviceInfo()
}
