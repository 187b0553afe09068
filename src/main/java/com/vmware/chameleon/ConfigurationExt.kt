package com.vmware.chameleon

/**
 * The [Configuration] with its files resolved to absolute paths, as the script engine is started
 * with.
 */
class ConfigurationExt(
    val pin: CharArray,
    val fileLoc: String,
    val fileDir: String
) {
    var keyStoreLoc: String? = null
    var keyStorePass: CharArray? = null
    var trustStoreLoc: String? = null
    var trustStorePass: CharArray? = null
    var moduleLibNames: Array<String> = arrayOf()
}
