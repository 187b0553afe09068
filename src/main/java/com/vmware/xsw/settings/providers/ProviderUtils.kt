/*
 * Declares an internal class with no members in this package.
 */
package com.vmware.xsw.settings.providers

internal class ProviderUtils
