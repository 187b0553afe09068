/*
 * Lists the outcomes a policy signing check can report: specific certificate, header and signature
 * failures, plus a general SUCCESS and a general FAILED.
 */
package com.lanrilor.bizlib.policysigning

/**
 * Policy signing certificates related failures.
 */
enum class PolicySigningResult {
    CERT_CHAIN_EMPTY,
    CERT_CHAIN_INVALID,
    CERT_CHAIN_CONTAINS_NON_CA_CERTIFICATE,
    CERT_CHAIN_FAILED_REVOCATION_CHECK,
    INVALID_KEY_USAGE_FOR_POLICY_SIGNING_CERT,
    BAD_CERTIFICATE,
    POLICY_SIGNING_CERT_EMPTY,
    POLICY_SIGNING_HEADER_MISSING,
    POLICY_SIGNING_OID_HEADER_MISSING,
    POLICY_SIGNING_SIGNATURE_VALIDATION_FAILED,
    SUCCESS,
    FAILED
}
