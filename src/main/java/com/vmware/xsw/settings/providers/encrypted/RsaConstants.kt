/*
 * Holds the RSA cipher transformation that KeyWrapper uses for both wrapping and unwrapping.
 */
package com.vmware.xsw.settings.providers.encrypted

internal object RsaConstants {
  const val rsaTransformation = "RSA/ECB/PKCS1Padding"
}
