/*
 * Immutable holder of a work-hour configuration: enabled flag, default actions, policy type and
 * display metadata.
 */
package com.vmware.ws1.wha.model

import com.vmware.ws1.wha.worker.WorkHourPolicyType

public open class Configuration (
        public val isEnabled: Boolean,
        public val defaultActions: Actions,
        public val policyType: WorkHourPolicyType,
        public val metadata: DisplayFormat)
