/*
 * Hands the container the object stored in KoinBootstrap.application rather than building one.
 * Each call returns whatever that field holds at that moment.
 */
package com.lanrilor.app

import android.app.Application
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ApplicationFactory : Lambda<Application>(2), Function2<Scope, DefinitionParameters, Application> {
    override fun invoke(scope: Scope, it: DefinitionParameters): Application = KoinBootstrap.application
}
