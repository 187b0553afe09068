/*
 * Enumerates the fixed set of certificate provider values.
 */
package com.bradaria.credentialsframework.certificate

enum class Provider{
    ENTRUST,
    PUREBRED,
    XTEC,
    MIDERIA,
    YUBIKEY
}
