/*
 * Server address that the RequestFactory receives when building each hub request.
 */
package com.lanrilor.hubservices.model

data class EnvironmentInfo(val serverURL: String)
