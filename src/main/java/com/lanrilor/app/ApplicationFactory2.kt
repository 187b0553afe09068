/*
 * Answers requests for Application with KoinBootstrap.application, ignoring scope and parameters,
 * so each resolution returns whatever that property holds at that moment.
 */
package com.lanrilor.app

import android.app.Application
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ApplicationFactory2 : (Scope, DefinitionParameters) -> Application {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Application {
        return KoinBootstrap.application
    }
}
