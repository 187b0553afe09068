/*
 * Supplies the worker's schedule and policy settings, either of which may be null, and the
 * worker's current working state.
 */
package com.vmware.ws1.wha.worker

import com.vmware.ws1.wha.model.WorkHourSettings

public interface WorkHoursAccessProvider {

    public fun fetchWorkerSchedule(): WorkHourSettings?

    public fun fetchWorkerPolicy(): WorkHourSettings?

    public fun fetchWorkerCurrentState(force: Boolean): WorkerState
}
