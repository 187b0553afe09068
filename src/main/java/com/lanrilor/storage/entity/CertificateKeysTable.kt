/*
 * Table name used by the CertificateRecord entity and the CertificateKeysDao queries.
 */
package com.lanrilor.storage.entity

const val CERTIFICATE_KEYS_TABLE_NAME = "CertificatePinningKeys"
