/*
 * Carries rules fetched from a server: a nullable payload, an integer version, two timestamps and
 * an error code.
 */
package com.lanrilor.core.security.cdd.model

data class RulesFromServer(val rulesPayload: String?, val version: Int, val createdAt: Long,
                           val modifiedAt: Long, val errorCode: Int)
