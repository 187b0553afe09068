package com.vmware.xsw.settings.providers.systeminfo

/**
 * Standard Product keys
 */
object ProductKeys {
    /**
     * Key for the Product id
     */
    const val PRODUCT_ID = "product.id"
    /**
     * Key for the Product Name
     */
    const val PRODUCT_NAME = "product.name"
    /**
     * Key for the Product version
     */
    const val PRODUCT_VERSION = "product.version"
    /**
     * Key for the Product version Build
     */
    const val PRODUCT_VERSION_BUILD = "product.version.build"
}
