/*
 * Wraps the StatusCache resolved from the scope in a new WorkingStatusService; the object is
 * internal to its module and needs a StatusCache definition to be resolvable.
 */
package com.lanrilor.app

import com.lanrilor.wha.workingstatus.StatusCache
import com.lanrilor.wha.workingstatus.WorkingStatusService
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object WorkingStatusServiceFactory : (Scope, DefinitionParameters) -> WorkingStatusService {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): WorkingStatusService {
        val cache: StatusCache = scope.get()
        return WorkingStatusService(cache)
    }

}
