package com.vmware.xsw.settings.providers.systeminfo

/*
 * Fallback constants to use when values cannot be retreived
 */

/**
 * fall back version displayed when unknown
 */
private const val UNKNOWN_VERSION = "unknown"
/**
 * fall back name displayed when unknown
 */
private const val UNKNOWN_NAME = "unknown"
