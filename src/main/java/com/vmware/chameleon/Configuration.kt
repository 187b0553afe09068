/*
 * Carries start settings: a PIN, a driver script, optional key and trust stores, and module
 * library names appended through addModule.
 */
package com.vmware.chameleon

class Configuration(
    val pin: CharArray,
    val driverLoc: String = "default.js",
    var keyStoreLoc: String? = null,
    var keyStorePass: CharArray? = null,
    var trustStoreLoc: String? = null,
    var trustStorePass: CharArray? = null
) {

  /**
   * Keeps names in insertion order and does not filter out duplicates.
   */
  internal val moduleLibNames = mutableListOf<String>()

  fun addModule(moduleLibName: String) {
    moduleLibNames.add(moduleLibName)
  }
}
