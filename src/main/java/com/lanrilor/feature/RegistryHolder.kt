/*
 * Process-wide mutable slot for a registry, null until assigned.
 */
package com.lanrilor.feature

object RegistryHolder {

    var registry: FeatureRegistry? = null

}
