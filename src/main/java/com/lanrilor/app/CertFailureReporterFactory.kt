/*
 * Builds a CertFailureReporter from two dependencies resolved out of the same Koin scope, a
 * Context and the PinningState, so both must have definitions there.
 */
package com.lanrilor.app

import android.content.Context
import com.lanrilor.certpinning.CertFailureReporter
import com.lanrilor.certpinning.PinningState
import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CertFailureReporterFactory : Lambda<CertFailureReporter>(2), Function2<Scope, DefinitionParameters, CertFailureReporter> {
    override fun invoke(scope: Scope, it: DefinitionParameters): CertFailureReporter = CertFailureReporter(
        applicationContext = scope.get<Context>(),
        state = scope.get<PinningState>()
    )
}
