/*
 * A FrameLayout that counts whole seconds up or down for a bound TimerViewModel, using an Android
 * CountDownTimer with a fixed 1000 ms tick. setViewModel must be called first; it moves the view
 * to the initialized state so that start can build and run the timer. Each tick updates the
 * model's remaining or elapsed count and notifies data binding. Reaching the target, onFinish,
 * cancelTimer or detaching from the window ends the run. The state field decides which calls take
 * effect and which only log a warning, and registered StateCallbacks are told of each start,
 * cancel and stop.
 */
package com.lanrilor.visionux.ui.components.timer

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.lanrilor.visionux.core.BR
import app.card.databinding.TimerProgressBinding
import kotlin.annotation.AnnotationRetention

@Suppress("WeakerAccess")
class TimerProgress : FrameLayout {

    interface StateCallback {
        /**
         *  Callback is invoked when the timer is canceled.
         *
         *  For more info see [CountDownTimer.cancel].
         */
        fun onCanceled()

        /**
         * Callback is invoked when the timer is stopped, either
         * because it finished counting or explicitly.
         */
        fun onStopped()

        /**
         * Callback is invoked when the timer is started.
         */
        fun onStarted()
    }

    /**
     * getStateName maps these values to readable names and reports anything else as Unknown.
     */
    companion object {
        // Values of [state].
        const val STATE_CREATED = 0
        const val STATE_INITIALIZED = 1
        const val STATE_RUNNING = 2
        const val STATE_CANCELED = 3
        const val STATE_STOPPED = 4

        @Retention(AnnotationRetention.SOURCE)
        internal annotation class SourceOnly
    }

    /**
     * Interval between two ticks in milliseconds. The timer runs for
     * the model's count multiplied by this interval.
     */
    private val tickInterval = 1000L

    /**
     * Every constructor inflates this, so it is set before any other method runs.
     */
    @VisibleForTesting
    internal lateinit var binding: TimerProgressBinding

    /**
     * A new instance is assigned by createTimer on every successful start.
     */
    @VisibleForTesting
    lateinit var timer: CountDownTimer

    /**
     * Starts at 0, STATE_CREATED, and only setViewModel moves it to STATE_INITIALIZED, so a
     * stopped or canceled view needs setViewModel again before start works.
     */
    @VisibleForTesting
    var state: Int = 0

    /**
     * Callbacks are never removed, and one added twice is notified twice, in the order of adding.
     */
    @VisibleForTesting
    val stateCallbacks = ArrayList<StateCallback>()

    private val logTag = "Vision/Timer"

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching while running fires onCanceled; otherwise the call only logs a warning.
        cancelTimer()
    }

    constructor(context: Context) : super(context) {
        inflateBinding()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateBinding()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        inflateBinding()
    }

    /**
     * Binds the given [TimerViewModel] and moves the timer to [STATE_INITIALIZED].
     */
    fun setViewModel(viewModel: TimerViewModel) {
        binding.model = viewModel
        // Pushes the new model into the inflated layout at once instead of on the next frame.
        binding.executePendingBindings()
        this.state = STATE_INITIALIZED
    }

    /**
     * Starts the timer; only works after [setViewModel] has been called.
     * To cancel the timer call [TimerProgress.cancelTimer].
     */
    fun start() {
        if (this.state == STATE_INITIALIZED) {
            createTimer()
            timer.start()
            this.state = STATE_RUNNING

            // A timeToCount of 0 gives 0 ms, so the run ends here at once and callbacks get
            // onStopped instead of onStarted.
            if (binding.model!!.timeToCount * tickInterval <= 0) {
                stop()
            } else {
                stateCallbacks.forEach {
                    it.onStarted()
                }
            }
        } else {
            Log.w(logTag, "Cannot start timer. Current status: ${getStateName()}")
        }
    }

    /**
     * Cancels a running timer and notifies [StateCallback.onCanceled].
     */
    fun cancelTimer() {
        // Only a running timer can be canceled; from any other state the call logs and leaves
        // state alone.
        if (this.state == STATE_RUNNING) {
            if (this::timer.isInitialized) {
                timer.cancel()
            }
            this.state = STATE_CANCELED

            stateCallbacks.forEach {
                it.onCanceled()
            }
        } else {
            Log.w(logTag, "Cannot cancel timer. Current status: ${getStateName()}")
        }
    }

    /**
     * Returns true if the state of the custom view is `STATE_RUNNING`.
     */
    fun isRunning(): Boolean {
        return state == STATE_RUNNING
    }

    fun addStateCallback(stateCallback: StateCallback) {
        stateCallbacks.add(stateCallback)
    }

    @VisibleForTesting
    fun stop() {
        // Differs from cancelTimer only in the end state and the callback fired; tick, onFinish
        // and the zero-duration check in start all end here.
        if (this.state == STATE_RUNNING) {
            if (this::timer.isInitialized) {
                timer.cancel()
            }
            this.state = STATE_STOPPED

            stateCallbacks.forEach {
                it.onStopped()
            }
        } else {
            Log.w(logTag, "Cannot stop timer. Current status: ${getStateName()}")
        }
    }

    private fun tick(nonNullModel: TimerViewModel) {
        if (nonNullModel.countDown) {
            // For timeToCount 3 and countDown true, remaining goes 2, 1, 0 and the third tick
            // stops the timer.
            nonNullModel.timerRemaining -= 1
            nonNullModel.notifyPropertyChanged(BR.timerRemaining)

            if (nonNullModel.timerRemaining == 0) {
                stop()
            }
        } else {
            nonNullModel.timerElapsed += 1
            nonNullModel.notifyPropertyChanged(BR.timerElapsed)

            // Counting up with timeToCount 3, elapsed goes 1, 2, 3 and the tick that reaches 3
            // stops.
            if (nonNullModel.timerElapsed == nonNullModel.timeToCount) {
                stop()
            }
        }
    }

    private fun createTimer() {
        // For timeToCount 5 this gives 5000 ms, ticking every 1000 ms.
        val duration: Long = binding.model!!.timeToCount *
                tickInterval

        this.timer = object : CountDownTimer(duration, tickInterval) {
            override fun onFinish() {
                val model = binding.model

                // Whichever of tick or onFinish calls stop first wins; a later stop finds the
                // state no longer running and only logs.
                if (isAttachedToWindow && model != null) {
                    stop()
                } else {
                    // A detached view or a missing model silences the timer without changing state
                    // or notifying callbacks.
                    this.cancel()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                val model = binding.model

                if (isAttachedToWindow && model != null) {
                    tick(model)
                } else {
                    this.cancel()
                }
            }
        }
    }

    private fun inflateBinding() {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated without a parent, so the root has to be added as a child by hand.
        this.binding = TimerProgressBinding.inflate(layoutInflater)
        addView(binding.root)
    }

    @VisibleForTesting
    internal fun getStateName(): String {
        return when (state) {
            STATE_CREATED -> "Created"
            STATE_INITIALIZED -> "Initialized"
            STATE_RUNNING -> "Running"
            STATE_CANCELED -> "Canceled"
            STATE_STOPPED -> "Stopped"
            else -> "Unknown"
        }
    }
}
