/*
 * A FrameLayout that inflates a data-bound short card and keeps its relative timestamp current. A
 * CountDownTimer writes a fresh relative time into the bound model and notifies the binding. When
 * the timer finishes, it starts a new one, which picks its interval again from the card's age.
 * Attaching or setting a model starts a timer unless the running flag is set. Detaching, or having
 * no model on a tick, cancels the timer and clears the flag.
 */
package com.lanrilor.visionux.ui.components.card.shortcard

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import app.card.binding.getElapsedTime
import app.card.databinding.ComponentShortCardBinding
import com.lanrilor.visionux.core.BR

class ShortCardView : FrameLayout {
    @VisibleForTesting
    internal lateinit var binding: ComponentShortCardBinding
    private val logTag = "Vision/shortCard"
    /**
     * Runs after the FrameLayout super call in each constructor, so context is ready for
     * inflation.
     */
    init {
        inflateBinding()
    }
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    companion object{

        const val STATE_UNSET = -1
        const val STATE_INITIAL = 0
        const val STATE_ACTIVE = 1
        const val STATE_DONE = 2

        // Marks values that are one of the STATE_ constants.
        @Retention(AnnotationRetention.SOURCE)
        annotation class State
    }

    private val secondMillis = 1000L
    private val minuteMillis = 60 * secondMillis
    private val hourMillis = 60 * minuteMillis
    @VisibleForTesting
    var timeStampTimerRunning: Boolean = false
    @VisibleForTesting
    lateinit var timeStampTimer: CountDownTimer

    private fun startTimeStampTimer(){
        // Ticks every minute, or every hour once the card is at least an hour old;
        // the timer restarts itself when it finishes.
        val currentTimeMillis = System.currentTimeMillis()
        // Throws if no model has been bound yet, so a model must be set before this runs.
        val viewModel = binding.model!!
        val elapsedTime = currentTimeMillis - viewModel.createdAt
        var millis = minuteMillis
        // Integer division gives whole hours of age. For example, 90 minutes gives 1, so the timer
        // ticks hourly, while 59 minutes gives 0, so it ticks every minute.
        if (((elapsedTime)/hourMillis) >= 1L){
            millis = hourMillis
        }
        // Each run lasts two intervals, two minutes or two hours, so a card that passes one hour
        // of age switches to hourly ticks when the next run starts.
        val timerMaxTime = 2 * millis // max of 2 hours time.
        timeStampTimer = object : CountDownTimer(timerMaxTime, millis) {
            override fun onTick(millisUntilFinished: Long) {
                val model = binding.model
                // Stops updating once the view is off-window or unbound, instead of touching a
                // stale model.
                if (isAttachedToWindow && model != null){
                    model.relativeTime = context.getElapsedTime(model.createdAt)
                    model.notifyPropertyChanged(BR.timeElapsed)
                }else{
                    timeStampTimer.cancel()
                    timeStampTimerRunning = false
                }
            }

            override fun onFinish() {
                val model = binding.model
                if (isAttachedToWindow && model != null){
                    model.relativeTime = context.getElapsedTime(model.createdAt)
                    model.notifyPropertyChanged(BR.timeElapsed)
                    // Starts a new timer so the tick interval is chosen again from the current
                    // age.
                    startTimeStampTimer()
                }else{
                    timeStampTimer.cancel()
                    timeStampTimerRunning = false
                }
            }
        }
        timeStampTimer.start()
        timeStampTimerRunning = true
    }
    private fun inflateBinding(){
        binding = ComponentShortCardBinding.inflate(LayoutInflater.from(context))
        addView(binding.root)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!timeStampTimerRunning) startTimeStampTimer()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(logTag, "onDetachedFromWindow")
        // The timer may never have been created, for example when the view is detached before any
        // model was set.
        if (::timeStampTimer.isInitialized) timeStampTimer.cancel()
        timeStampTimerRunning = false
    }

    fun setViewModel(model: ShortCardViewModel){
        binding.model = model
        binding.executePendingBindings()
        // The flag keeps a rebind from starting a second timer alongside the running one.
        if (!timeStampTimerRunning){
            startTimeStampTimer()
        }
    }
}
