package com.lanrilor.sdk.certificate

/**
 * Only identifier is required; source, issuer and token default to null when not supplied.
 */
data class CertificateFetchDetails(
    val identifier: String,
    val certificateSource: String? = null,
    val certificateIssuer: String? = null,
    val issuerToken: String? = null
)
