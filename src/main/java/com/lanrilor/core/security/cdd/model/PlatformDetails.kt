/*
 * Carries operating system, application, process, device, group and environment details, every one
 * of them as a string.
 */
package com.lanrilor.core.security.cdd.model

data class PlatformDetails(
    val osName: String,
    val osVersion: String,
    val applicationId: String,
    val applicationVersion: String,
    val processId: String,
    val deviceManufacturer: String,
    val deviceModel: String,
    val groupId: String,
    val environment: String
)
