/*
 * Assembles a RevocationCheckManager from the Android context and four scope-resolved
 * dependencies: SDKContext, CertificateUtils, CertificateManager and OpenSslCipher.
 */
package com.lanrilor.app

import com.lanrilor.revocationcheck.RevocationCheckManager
import com.lanrilor.sdk.certificate.CertificateManager
import com.lanrilor.sdk.context.SDKContext
import com.lanrilor.crypto.openssl.OpenSslCipher
import com.lanrilor.util.CertificateUtils
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object RevocationCheckerFactory : Lambda<RevocationCheckManager>(2), Function2<Scope, DefinitionParameters, RevocationCheckManager> {
    /**
     * Resolving this definition pulls in every listed dependency. Koin must therefore have an
     * Android context set at startup, and each type needs a definition visible from this scope.
     * The cipher is passed under the parameter name openSSLCryptUtil.
     */
    override fun invoke(scope: Scope, it: DefinitionParameters): RevocationCheckManager = RevocationCheckManager(
        context = scope.androidContext(),
        sdkContext = scope.get<SDKContext>(),
        certificateUtils = scope.get<CertificateUtils>(),
        certificateManager = scope.get<CertificateManager>(),
        openSSLCryptUtil = scope.get<OpenSslCipher>()
    )
}
