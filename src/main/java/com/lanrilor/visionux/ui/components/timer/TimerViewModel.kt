package com.lanrilor.visionux.ui.components.timer

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable

/**
 * Define the behavior of [TimerProgress].
 *
 * @property timeToCount is the amount of time for which the timer should run.
 * @property countDown specifies whether the timer should use
 * [TimerViewModel.timerRemaining] or [TimerViewModel.timerElapsed] property.
 */
data class TimerViewModel(
        val timeToCount: Int,
        var countDown: Boolean = false
) : BaseObservable() {

    /**
     * Starts at timeToCount and is decremented once per tick in countdown mode.
     */
    @Bindable
    var timerRemaining: Int = timeToCount

    /**
     * Starts at 0 and is incremented once per tick when countDown is false.
     */
    @Bindable
    var timerElapsed: Int = 0
}
