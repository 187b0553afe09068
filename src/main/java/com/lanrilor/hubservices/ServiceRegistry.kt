/*
 * Keeps services by id in insertion order; registering a taken id throws unless override is true,
 * in which case the new service replaces the old one.
 */
package com.lanrilor.hubservices

import java.security.InvalidParameterException

class ServiceRegistry {

    private val services: MutableMap<String, HubService> = LinkedHashMap()

    fun getService(id: String) = services[id]

    @Throws(InvalidParameterException::class)
    fun registerService(service: HubService, override: Boolean = false) {
        if (services.containsKey(service.id) && !override) {
            throw InvalidParameterException("Service under id ${service.id} already registered. " +
                    "Change service id or use override flag to resolve conflict")
        }
        services[service.id] = service
    }

    fun unregisterService(service: HubService) {
        // Removes by id alone, so it drops whatever service holds that id, even a different
        // instance.
        services.remove(service.id)
    }
}
