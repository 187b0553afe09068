/*
 * Koin factory that builds an AWReportingConfig with its no-argument constructor. The scope and
 * any definition parameters passed in are ignored.
 */
package com.lanrilor.app

import com.lanrilor.core.compliance.AWReportingConfig
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AWReportingConfigFactory : Lambda<AWReportingConfig>(2), Function2<Scope, DefinitionParameters, AWReportingConfig> {
    override fun invoke(scope: Scope, it: DefinitionParameters): AWReportingConfig = AWReportingConfig()
}
