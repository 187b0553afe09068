package com.lanrilor.storage.entity

/**
 * HostRecord and the HostDao queries refer to this table by this constant.
 */
const val CERTIFICATE_HOST_TABLE_NAME = "CertificatePinningHost"
