/*
 * Holds the WorkHourAccessAction that applies to app access.
 */
package com.vmware.ws1.wha.model

public open class Actions(public val appAccess: WorkHourAccessAction)
