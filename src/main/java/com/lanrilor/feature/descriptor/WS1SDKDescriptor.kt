/*
 * Holds optional lists of match values, one per device or environment attribute such as OS level,
 * manufacturer, architecture, locale, console and SDK version; each defaults to null.
 */
package com.lanrilor.feature.descriptor

data class WS1SDKDescriptor(
    val packageName: List<String>? = null,
    val os: List<Int>? = null,
    val oem: List<String>? = null,
    val model: List<String>? = null,
    val arch: List<String>? = null,
    val country: List<String>? = null,
    val language: List<String>? = null,
    val consoleVersion: List<String>? = null,
    val consoleURL: List<String>? = null,
    val groupID: List<String>? = null,
    val sdkVersion: List<String>? = null,
)
