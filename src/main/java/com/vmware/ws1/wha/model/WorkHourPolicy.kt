/*
 * Policy that ties a category to its scheduled actions, with an integer priority.
 */
package com.vmware.ws1.wha.model

public open class WorkHourPolicy(
        public val category: String,
        public val scheduledActions: Actions,
        public val priority: Int)
