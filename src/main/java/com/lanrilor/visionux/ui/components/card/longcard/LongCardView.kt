/*
 * Hosts an inflated long-card layout, binds a LongCardViewModel to it, and drives two kinds of
 * timers. A CountDownTimer refreshes the elapsed-time text, and TimerProgress countdowns run in
 * the body and in a cloned header. setViewModel does most of the setup: it marks expiry, binds the
 * model, builds a shared TimerViewModel, registers the body timer's state callback once, inflates
 * or rebinds the header clone, and starts the timestamp timer. Scrolling below the top puts the
 * header clone into the clone_header CardView, and scrolling back to zero removes it. Attaching
 * resets the scroll and resumes timers after a post, and detaching cancels the timestamp timer.
 */
package com.lanrilor.visionux.ui.components.card.longcard

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.databinding.DataBindingUtil
import com.lanrilor.visionux.core.BR
import com.lanrilor.visionux.core.R
import com.lanrilor.visionux.ui.components.card.tile.HorizontalTilesContainer
import com.lanrilor.visionux.ui.components.timer.TimerProgress
import com.lanrilor.visionux.ui.components.timer.TimerViewModel
import app.card.databinding.ComponentLongCardBinding
import app.card.databinding.LongCardHeaderBinding
import app.card.binding.getElapsedTime

/**
 * Allows user to view a card in a view.
 * Also allows to add dismissal timer for the card
 *
 * Dependencies :
 * LongCardModel for passing card data
 */
class LongCardView : FrameLayout{

    private val TAG = "Vision/longCard"

    /**
     * This helps computing absolute elapsed time
     */
    private val SECOND_MILLIS = 1000L
    /**
     * 60,000 ms per minute and 3,600,000 ms per hour; these set the timestamp timer's tick period.
     */
    private val MINUTE_MILLIS = 1000L*60
    private val HOUR_MILLIS = 60 * MINUTE_MILLIS

    /**
     * Properties
     */
    @VisibleForTesting
    internal lateinit var binding:ComponentLongCardBinding
    /**
     * Created on the first inflateHeader and reused afterwards; it sits outside the layout until
     * scrolling adds it.
     */
    @VisibleForTesting
    internal lateinit var headerClone:LinearLayout
    /**
     * Replaced by every startTimeStampTimer cycle; timeStampTimerRunning stops setViewModel and
     * attach from starting a second chain.
     */
    @VisibleForTesting
    lateinit var timeStampTimer:CountDownTimer
    @VisibleForTesting
    var timeStampTimerRunning = false
    /**
     * Rebuilt by each setViewModel; the body and header TimerProgress views are both given the
     * same instance.
     */
    @VisibleForTesting
    lateinit var timerModel:TimerViewModel
    /**
     * Keeps the body timer from collecting duplicate callbacks when setViewModel is called again.
     * The callback reads binding.viewmodel when it fires, so it always acts on the current model.
     */
    private var stateCallbackAdded = false

    private fun inflateHeader() {
        // inflateHeader needs timerModel set, so it is called only after setViewModel assigns it;
        // a second call rebinds the existing header instead of inflating a new one.
        if (!this::headerClone.isInitialized) {
            val inflater =
                LongCardHeaderBinding.inflate(LayoutInflater.from(context))
            inflater.longCardModel = binding.viewmodel
            headerClone = inflater.root as LinearLayout
            val timer = headerClone.findViewById<TimerProgress>(R.id.down_timer)
            timer.setViewModel(timerModel)
        } else {
            DataBindingUtil.getBinding<LongCardHeaderBinding>(headerClone)?.longCardModel = binding.viewmodel
            headerClone.findViewById<TimerProgress>(R.id.down_timer).setViewModel(timerModel)
        }
    }

    private fun startTimeStampTimer() {

        // The !! assumes a bound model; setViewModel binds one first, and resumeProgress checks
        // for null.
        val elapsed = System.currentTimeMillis() - binding.viewmodel!!.createdAt
        // Adjust time period to either minute or hour render
        val tickPeriod = if(elapsed/HOUR_MILLIS < 1) MINUTE_MILLIS else HOUR_MILLIS

        // Runs two ticks, then restarts from onFinish. Example: 10 minutes elapsed gives 600,000 /
        // 3,600,000 = 0, so ticks come every minute; at 90 minutes they come every hour.
        timeStampTimer = object: CountDownTimer(tickPeriod*2, tickPeriod) {

            override fun onTick(millisUntilFinished: Long) {
                val model = binding.viewmodel
                // Once detached or unbound, the chain stops and the flag is cleared, so a later
                // attach or setViewModel can start a fresh one.
                if(isAttachedToWindow && model != null) {
                    model.createdText =
                        context.getElapsedTime(model.createdAt)
                    model.notifyPropertyChanged(BR.timeElapsed)
                } else {
                    timeStampTimer.cancel()
                    timeStampTimerRunning = false
                }
            }

            override fun onFinish() {
                val model = binding.viewmodel
                if(isAttachedToWindow && model != null) {
                    model.createdText =
                        context.getElapsedTime(model.createdAt)
                    model.notifyPropertyChanged(BR.timeElapsed)
                    // Restarting recomputes the tick period, so a card that passes one hour old
                    // switches from minute ticks to hourly ticks.
                    startTimeStampTimer()
                } else {
                    timeStampTimer.cancel()
                    timeStampTimerRunning = false
                }
            }
        }

        timeStampTimer.start()
        timeStampTimerRunning = true
    }


    /**
     * All child view constructors
     */
    constructor(context: Context) : super(context) {
        inflateBinding()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateBinding()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflateBinding()
    }

    private fun inflateBinding() {
        // The layout is inflated without a parent and then added as the only child, so the
        // findViewById calls here search that layout.
        binding = ComponentLongCardBinding.inflate(LayoutInflater.from(context))
        addView(binding.root)
    }

    private fun removeCloneHeaderView() {
        // The isInitialized guard lets a scroll back to the top happen safely before any header
        // has been inflated.
        if (this::headerClone.isInitialized && headerClone.parent != null) {
            Log.i(TAG, "Cloned header removed")
            val parent = findViewById<CardView>(R.id.clone_header)
            parent.removeView(headerClone)
        }
    }


    private fun addCloneHeaderView() {
        // The parent check keeps repeated scroll events from adding the clone twice.
        if (headerClone.parent == null) {
            Log.i(TAG, "Cloned header added")
            val parent = findViewById<CardView>(R.id.clone_header)
            parent.addView(headerClone)
        }
    }

    private fun resumeProgress() {
        val progress = binding.viewmodel
        // The timestamp timer restarts for any model unless already running; countdown timers restart
        // only for a model with remaining time; 0 means no countdown, while -1 (expired) still
        // restarts them.
        if(progress != null && !timeStampTimerRunning){
            //Start timestamps update timer
            startTimeStampTimer()
        }
        if(progress != null && progress.remainingSeconds != 0){
            //Start remaining timer
            findViewById<TimerProgress>(R.id.down_timer).start()
            // The header countdown starts only once the header has been inflated.
            if(this::headerClone.isInitialized){
                headerClone.findViewById<TimerProgress>(R.id.down_timer).start()
            }
        }
    }

    /**
     * Registers on the body timer only; the header clone's TimerProgress does not receive this
     * callback.
     */
    fun addTimerListener(callback:TimerProgress.StateCallback) {
        findViewById<TimerProgress>(R.id.down_timer).addStateCallback(callback)
    }

    @VisibleForTesting
    fun animateSlideDown() {
        val slidingAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down)
        slidingAnimation.setAnimationListener(object : android.view.animation.Animation.AnimationListener{
            override fun onAnimationStart(animation: android.view.animation.Animation?) {
            }

            override fun onAnimationEnd(animation: android.view.animation.Animation?) {
                // Update click states
                Log.d(TAG, "Slide down animated ended")
                binding.viewmodel?.updateTimerRunning(false)
            }

            override fun onAnimationRepeat(animation: android.view.animation.Animation?) {
            }

        })

        // The same Animation object is started on each of the five sections, so they slide
        // together.
        findViewById<View>(R.id.card_actions).startAnimation(slidingAnimation)
        findViewById<View>(R.id.card_key_values).startAnimation(slidingAnimation)
        findViewById<View>(R.id.attachment_divider).startAnimation(slidingAnimation)
        findViewById<HorizontalTilesContainer>(R.id.attachments).startAnimation(slidingAnimation)
        findViewById<View>(R.id.card_links).startAnimation(slidingAnimation)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d(TAG, "onAttachedToWindow")
        // Any positive offset shows the header clone and a return to exactly 0 hides it.
        findViewById<NestedScrollView>(R.id.scroll_container).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener{
            override fun onScrollChange(
                v: NestedScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                if (scrollY > 0)
                    addCloneHeaderView()
                else if (scrollY == 0)
                    removeCloneHeaderView()
            }
        })
        // Posting delays this until after layout, so the scroll reset and the timer restarts act
        // on views that are already laid out.
        Handler().post { // post() causes code to run after render
            findViewById<NestedScrollView>(R.id.scroll_container).scrollTo(0, 0)
            resumeProgress()
        }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "onDetachedFromWindow")
       // The timer exists only if setViewModel or resumeProgress ran. The TimerProgress countdowns
       // are not stopped here.
       if(::timeStampTimer.isInitialized) {
           timeStampTimer.cancel()
       }
        timeStampTimerRunning = false
    }


    /**
     * Sets the view model of the card
     */
    fun setViewModel(viewModel: LongCardViewModel) {
        // Adjust the local handlers
        if(viewModel.expiresAt == 0L) {
            // An expiresAt of 0 means the card has no expiry, so expiry handling is turned off.
            viewModel.handleExpiry = false
        } else if(System.currentTimeMillis() >= viewModel.expiresAt && viewModel.handleExpiry){
            // A card already past expiresAt gets -1, which resumeProgress still treats as a reason
            // to start the countdown views.
            viewModel.remainingSeconds = -1
        }

        binding.viewmodel = viewModel
        // The bindings are applied at once so the views show this model before the timers attach
        // to them.
        binding.executePendingBindings()
        // Start the timer state
        timerModel = TimerViewModel(viewModel.remainingSeconds, true)
        findViewById<TimerProgress>(R.id.down_timer).setViewModel(timerModel)
        if(!stateCallbackAdded) {
        stateCallbackAdded = true
        findViewById<TimerProgress>(R.id.down_timer).addStateCallback(object :TimerProgress.StateCallback{
            override fun onStarted() {
                Log.d(TAG, "Timer Started")
                binding.viewmodel?.updateTimerRunning(true)
            }

            // On expiry the sections slide down, onCardExpired runs, and the model becomes
            // cancelable.
            override fun onStopped() {
                Log.d(TAG, "Timer Expired")
                animateSlideDown()
                binding.viewmodel?.onCardExpired?.invoke()
                binding.viewmodel?.isCancelable = true
            }

            override fun onCanceled() {
                Log.d(TAG, "Timer Canceled")
                binding.viewmodel?.updateTimerRunning(false)
            }

        })
        }

        inflateHeader()
        // A chain already running keeps its current tick period but reads binding.viewmodel on
        // each tick, so it updates the new model.
        if(!timeStampTimerRunning) {
            startTimeStampTimer()
        }



    }




}
