/*
 * Declares one file-private constant holding a service name, usable only inside this file.
 */
package com.lanrilor.apteligent

private const val serviceName = "AWApteligentService"
