/*
 * Holds process-wide feedback state in a singleton. `initialize` stores the app context and API
 * key and builds the backend. `startFeedback` checks that setup, saves screenshots off the main
 * thread and then opens the feedback screen. `submitFeedback` sends a model through the backend
 * and hands the result to the callback kept by the latest `startFeedback`. `initialize` must run
 * before `submitFeedback`, because `feedbackBackend` is only assigned there.
 */
package com.vmware.appsupportkit

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent

import com.vmware.appsupportkitui.FeedbackScreenActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("StaticFieldLeak")
internal object FeedbackService {
    private var feedback: Feedback? = null
    /**
     * Stays empty until `initialize`; `startFeedback` treats a blank key as missing.
     */
    internal var apiKey: String = ""
    internal var appContext: Context? = null
    /**
     * Replaced on each accepted `startFeedback`, so results go only to the most recent caller.
     */
    private var onCallback: FeedbackCallback? = null
    /**
     * Set only by `initialize`; calling `submitFeedback` earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var feedbackBackend: FeedbackBackend
    private var serviceIntent: Intent? = null


    // region Public API methods
    fun initialize(context: Context, feedbackApiKey: String) {
        appContext = context
        apiKey = feedbackApiKey
        feedback = Feedback()
        feedbackBackend = FeedbackBackend(apiKey)
    }

    fun startFeedback(feedback: Feedback?, callback: FeedbackCallback) {
        // Both checks return before `onCallback` is replaced, so an error result reaches only this
        // call's callback and any earlier stored callback stays in place.
        if (apiKey.isNullOrBlank()) {
            callback.onComplete(AppSupportKitResult(AppSupportKitResultType.ERROR_MISSING_API_KEY))
            return
        }

        if (appContext == null) {
            callback.onComplete(AppSupportKitResult(AppSupportKitResultType.ERROR_MISSING_APP_CONTEXT))
            return
        }

        onCallback = callback

        // Screenshot saving runs on IO and the coroutine resumes on Main afterwards, so the
        // activity is started only after saving finishes.
        CoroutineScope(Dispatchers.Main).launch {

                // Background work here
                withContext(Dispatchers.IO) {
                    feedback?.saveAllAddedScreenshotsAsync()
                }

                // Main thread work here
                val screenIntent = Intent()
                screenIntent.setClass(appContext!!, FeedbackScreenActivity::class.java)

                // Needed because `startActivity` is called on a stored Context that need not be an
                // Activity.
                screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (null != feedback) {
                    // When `feedback` is null, the screen starts with no "feedbackdata" extra.
                    screenIntent.putExtra("feedbackdata", feedback.feedbackModel)
                }

                appContext?.startActivity(screenIntent)
            }
    }
    // endregion

    // region Internal methods
    internal fun submitFeedback(feedbackData: FeedbackModel) {

        println("THREADCHECK :: worker :: submitFeedback before StartService : ${Thread.currentThread().name} :: ${Thread.currentThread().id}}");

        // The backend result is posted to a Main coroutine, so the stored callback runs on the
        // main thread.
        feedbackBackend.submitFeedback(feedbackData,  {
            CoroutineScope(Dispatchers.Main).launch {
                println("THREADCHECK :: main :: submitFeedback after callback : ${Thread.currentThread().name} :: ${Thread.currentThread().id}}");
                triggerFeedbackComplete(it)
            }
        })
    }

    /**
     * Does nothing if no `startFeedback` call has stored a callback yet.
     */
    internal fun triggerFeedbackComplete(result: AppSupportKitResult) {
        onCallback?.onComplete(result)
    }

    // endregion
}
