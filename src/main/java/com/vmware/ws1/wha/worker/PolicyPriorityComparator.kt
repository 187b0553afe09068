/*
 * Sorts policies highest priority first by comparing o2's priority against o1's; equal priorities
 * compare as zero.
 */
package com.vmware.ws1.wha.worker

import com.vmware.ws1.wha.model.WorkHourPolicy

// Orders policies by descending priority
class PolicyPriorityComparator : Comparator<WorkHourPolicy> {
    override fun compare(o1: WorkHourPolicy, o2: WorkHourPolicy): Int = compareValues(o2.priority, o1.priority)
}
