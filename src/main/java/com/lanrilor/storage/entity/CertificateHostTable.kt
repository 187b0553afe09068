/*
 * Table name used by the HostRecord entity and by the queries in both DAOs.
 */
package com.lanrilor.storage.entity

const val CERTIFICATE_HOST_TABLE_NAME = "CertificatePinningHost"
