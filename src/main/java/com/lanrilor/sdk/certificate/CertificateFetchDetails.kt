package com.lanrilor.sdk.certificate

/**
 * Only identity is required; source, issuer and token default to null when not supplied.
 */
data class CertificateFetchDetails(
    val identity: String,
    val certificateSource: String? = null,
    val issuer: String? = null,
    val token: String? = null
)
