/*
 * Delegates to OpenSslCipher.create with the Android context registered in Koin. The declared
 * return type is nullable, so this definition allows null.
 */
package com.lanrilor.app

import com.lanrilor.crypto.openssl.OpenSslCipher
import kotlin.jvm.internal.Lambda
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OpenSslCipherFactory : Lambda<OpenSslCipher?>(2), Function2<Scope, DefinitionParameters, OpenSslCipher?> {
    override fun invoke(scope: Scope, it: DefinitionParameters): OpenSslCipher? = OpenSslCipher.create(scope.androidContext())
}
