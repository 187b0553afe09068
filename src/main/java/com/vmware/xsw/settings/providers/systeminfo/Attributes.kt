package com.vmware.xsw.settings.providers.systeminfo

/**
 * Keys to use with "com.vmware.xsw.settings.attributes" package
 */
object Attributes {

    /**
     * attributes package id
     */
    const val ATTRIBUTES_PACKAGE: String = "com.vmware.xsw.settings.attributes"

}
