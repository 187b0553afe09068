/*
 * Immutable pair of a rules payload and the version string that labels it.
 */
package com.lanrilor.core.security.cdd.model

data class Rules(val payload: String, val payloadVersion: String)
