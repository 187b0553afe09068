/*
 * Wraps one Data value as the body of a server response.
 */
package com.lanrilor.core.security.cdd.model

data class ServerResponseModel(val data: Data)
