package com.lanrilor.visionux.ui.components.snackbar

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.annotation.StringRes
import androidx.annotation.VisibleForTesting
import app.ui.kit.res.R
import app.card.binding.getAccessibilityManager
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/************************************************************************************
 * Helper class for snackbar.
 *
 * Snackbar is the notification/message that may include upload or download status
 * or errors in the notification.
 *
 * [make] To create a standard snackbar , passing the [parent] to establish padding and conditions
 * and [text] is the information to be show and [duration] for snackbar must be shown or hided.
 * [duration] Three type of duration can be pass as an argument
 *      1. [BaseTransientBottomBar.LENGTH_INDEFINITE] to show the snackbar until another user change on the screen
 *      2. [BaseTransientBottomBar.LENGTH_LONG] to show the snackbar for long period of time
 *      3. [BaseTransientBottomBar.LENGTH_SHORT] to show the snackbar for short period of time
 *
 * [make(view: View, text: Int, @SnackbarDuration duration: Int): CustomSnackbar] To create a standard snackbar with a string or resource id.
 * [text] can be a string or a resource id.
 * [view] container view just like an activity.
 * [duration] Three type of duration can be pass as an argument
 *
 * [CustomSnackbar.setAction(resId: Int, function: () -> Unit)] (Version-1)
 * To display an usable [resId] to perform an action which user want [function]. [resId] is
 * a message to display on snackbar, [function] to perform an action on-click of [resId].
 *
 * [CustomSnackbar.setAction(text: CharSequence, function: () -> Unit)] (Version-2)
 * To display an usable [text] to perform an action which user want [function]. [text] is
 * a message to display on snackbar, [function] to perform an action on-click of [text].
 *
 * [CustomSnackbar.setAction(resId: Int, listener: View.OnClickListener): CustomSnackbar] (Version-3)
 * To display an usable [resId] to perform an action which user want [listener]. [resId] is
 * a string resource id on snackbar.
 * [CustomSnackbar.setAction(text: CharSequence, listener: View.OnClickListener): CustomSnackbar] (Version-4)
 * To display an usable CharSequence [text] to perform an action which user want [listener]. [text] is
 * can either be a String or CharSequence on snackbar.
 *
 * [CustomSnackbar.show] To display a snackbar
 ************************************************************************************/
class CustomSnackbar {

    /**
     * These values are passed straight to Snackbar.make. They must stay equal to the
     * BaseTransientBottomBar LENGTH_INDEFINITE (-2), LENGTH_SHORT (-1) and LENGTH_LONG (0)
     * constants.
     */
    companion object {
        const val LENGTH_INDEFINITE = -2
        const val LENGTH_SHORT = -1
        const val LENGTH_LONG = 0

        /************************************************************************************
         * Defines [LENGTH_INDEFINITE(-2)] , [LENGTH_SHORT(-1)] and [LENGTH_LONG(0)] as possible values for the duration of the snackbar
         * snackbarDuration: the snackbar can display for one of these duration. For convenience there
         * are constants to represent some standard durations such as [LENGTH_SHORT] or [LENGTH_LONG].
         ************************************************************************************/
        @IntDef(LENGTH_LONG, LENGTH_SHORT,LENGTH_INDEFINITE)
        @Retention(AnnotationRetention.SOURCE)
        annotation class SnackbarDuration

        /************************************************************************************
         * Creates a [CustomSnackbar] for a call-to-action [text] to display with the given duration.
         *
         * [view] container view just like an activity.
         * [text] is the string resource id of the text to display.
         * [duration] is how long to display the message.
         *
         * Note that if this Snackbar is to be animated, this view should have a CoordinatorLayout
         * in its parent chain.
         */
        @JvmStatic
        fun make(view: View, text: Int, @SnackbarDuration duration: Int): CustomSnackbar {
            // getString throws Resources.NotFoundException if text is not a valid string resource
            // id.
            val strText = view.context.getString(text)
            return make(view, strText, duration)
        }

        /************************************************************************************
         * Creates a [CustomSnackbar] for a call-to-action [text] to display with the given duration.
         *
         * [parent] container view just like an activity.
         * [text] is text to display.
         * [duration] is how long to display the message.
         *
         * Note that if this Snackbar is to be animated, this view should have a CoordinatorLayout
         * in its parent chain.
         */
        @JvmStatic
        fun make(parent: View, text: String, @SnackbarDuration duration: Int): CustomSnackbar {
            // showMessage assigns the lateinit materialSnackbar before this returns. An instance
            // built with the bare constructor throws UninitializedPropertyAccessException on
            // dismiss, setAction, show or announceAction.
            val customSnackbar = CustomSnackbar()
            customSnackbar.showMessage(parent, text, duration)
            return customSnackbar
        }
    }

    /************************************************************************************
     * [materialSnackbar] Material Snackbar
     * snackbar for snackbar view if the snackbar view belong to materialize snackbar
     ************************************************************************************/
    lateinit var materialSnackbar: Snackbar

    /************************************************************************************
     * Creates a Snackbar from view with content. It creates a [Snackbar.SnackbarLayout] view and sets the view with the given content on it.
     * Set the view content on Snackbar.
     * @param parent container view just like an activity.
     * @param text include the content for snackbar view. What sort of message needs to show to the user about the status
     * @param duration the duration type can belongs to one of the three types
     *                         such as [BaseTransientBottomBar.LENGTH_INDEFINITE] to keep the snackbar
     *                         open until other action performed by an user
     *                         [BaseTransientBottomBar.LENGTH_SHORT] to keep snackbar visible for short period
     *                         [BaseTransientBottomBar.LENGTH_LONG] to keep persist the snackbar for the long period
     */
    @VisibleForTesting
    fun showMessage(parent: View, text: String, @SnackbarDuration duration: Int) {
        // Snackbar.make searches up from parent for a suitable container. It throws
        // IllegalArgumentException if none is found.
        materialSnackbar = Snackbar.make(parent, text, duration)

        // Fade the snackbar in and out instead of sliding it
        materialSnackbar.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE)

        // The cast assumes the Material snackbar's root view is a SnackbarLayout. Otherwise it
        // throws ClassCastException.
        val snackbarLayout = materialSnackbar.view as Snackbar.SnackbarLayout
        // Removing all the view from layout
        // then need to add the content view like TextView, Action button if any
        snackbarLayout.removeAllViewsInLayout()

        // Adding a content to Snackbar Layout
        snackbarLayout.addView(createContentView(snackbarLayout, text))

        // styling the layout
        styleLayout(snackbarLayout)
    }

    /************************************************************************************
     * styleLayout
     * @param layout snackbar layout from parent view
     * apply the padding to layout
     ************************************************************************************/
    @VisibleForTesting
    fun styleLayout(layout: Snackbar.SnackbarLayout) {
        // The content is added before styling, so this padding applies around the inflated view.
        val context: Context = layout.context
        val paddingSnackbar = context.resources.getDimensionPixelSize(R.dimen.snackbar_margin)
        // Clearing the background leaves only the inflated content's own styling visible.
        layout.background = null
        // Top padding is 0 and the other three sides use snackbar_margin. For example, a 16px
        // margin gives (16, 0, 16, 16).
        layout.setPadding(paddingSnackbar, 0, paddingSnackbar, paddingSnackbar)
    }

    /************************************************************************************
     * Inflates the content view to display in SnackbarLayout and sets the message
     * on its TextView.
     * @param layout snackbar layout from parent view
     * @param text content to show
     */
    @VisibleForTesting
    fun createContentView(layout: Snackbar.SnackbarLayout, text: String): View {
        val inflater = LayoutInflater.from(layout.context)
        // With a null root, the layout params from the XML root are not applied. addView then uses
        // the layout's default params.
        val contentView = inflater.inflate(R.layout.component_snackbar, null)

        // After removeAllViewsInLayout, snackbar_text and snackbar_action exist only if
        // component_snackbar defines them. announceAction and setAction depend on those ids.
        val messageFields = contentView.findViewById<TextView>(R.id.snackbar_text)
        messageFields.text = text
        return contentView
    }

    /************************************************************************************
     * Dismiss  materialSnackbar from the content view.
     * after the delay or action performed by an user the snackbar can be dismiss or animated
     * to go out of the screen
     ************************************************************************************/
    fun dismiss() {
        // Dismissal goes through the Material snackbar, which handles its own exit animation and
        // callbacks.
        materialSnackbar.dismiss()
    }

    /************************************************************************************
     * Sets the action for materialized snackbar view.
     * To enable user to perform an action such as undo or reload based on the message shown to an
     * user.
     * @param resId provide a string for action text to display an user friendly text
     * @param function to call a function upon completion of action on snackbar
     ************************************************************************************/
    @NonNull
    fun setAction(@StringRes resId: Int, function: () -> Unit): CustomSnackbar {
        // Material setAction returns the same Snackbar, so reassigning keeps the field unchanged.
        // The lambda adapts the no-argument function to a click listener.
        materialSnackbar = materialSnackbar.setAction(resId) { function() }
        return this
    }

    /************************************************************************************
     * Sets the action for materialized snackbar view.
     * To enable user to perform an action such as undo or reload based on the message shown to an
     * user.
     * @param text provide a CharSequence for action text to display an user friendly text
     * @param function to call a function upon completion of action on snackbar
     ************************************************************************************/
    @NonNull
    fun setAction(text: CharSequence, function: () -> Unit): CustomSnackbar {
        // Same as the resource-id overload, but with literal action text.
        materialSnackbar = materialSnackbar.setAction(text) { function() }
        return this
    }

    /************************************************************************************
     * Sets the action for materialized snackbar view.
     * To enable user to perform an action such as undo or reload based on the message shown to an
     * user.
     * @param resId provide a string for action text to display an user friendly text
     * @param listener to call a function upon completion of action on snackbar
     ************************************************************************************/
    @NonNull
    fun setAction(@StringRes resId: Int, @Nullable listener: View.OnClickListener): CustomSnackbar {
        // The listener is passed through unwrapped.
        materialSnackbar = materialSnackbar.setAction(resId, listener)
        return this
    }

    /************************************************************************************
     * Sets the action for materialized snackbar view.
     * To enable user to perform an action such as undo or reload based on the message shown to an
     * user.
     * @param text provide a string for action text to display an user friendly text
     * @param listener to call a function upon completion of action on snackbar
     ************************************************************************************/
    @NonNull
    fun setAction(text: CharSequence, @Nullable listener: View.OnClickListener): CustomSnackbar {
        // The listener is passed through unwrapped.
        materialSnackbar = materialSnackbar.setAction(text, listener)
        return this
    }

    /************************************************************************************
     * Announce the action text to talk back service.
     * To enable accessibility for the default action implemented earlier in material snackbar button.
     * If there is an action set earlier then the snackbar view is made unimportant for
     * accessibility and, when the accessibility service is enabled, an announcement with the
     * message and the action text is sent.
     ************************************************************************************/
    @VisibleForTesting
    fun announceAction() {
        // The non-null Button and TextView types throw if the inflated content lacks these ids.
        val snackbarButton: Button = materialSnackbar.view.findViewById(R.id.snackbar_action)
        val snackbarTextView: TextView = materialSnackbar.view.findViewById(R.id.snackbar_text)

        // Announce only when an action has been given text and is visible. Otherwise the view's
        // accessibility settings are left as they are.
        if (!snackbarButton.text.isNullOrEmpty() && snackbarButton.visibility == View.VISIBLE) {
            // The container itself is not read. The message and action text go out together in the
            // single announcement below.
            materialSnackbar.view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            materialSnackbar.view.contentDescription = ""
            // No event is built or sent when accessibility is off.
            val accessibilityManager = getAccessibilityManager()
            if (accessibilityManager.isEnabled) {
                val snackbarAnnouncement = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
                // Initializing from the message view fills in the event's source details before
                // the combined text is added.
                snackbarTextView.onInitializeAccessibilityEvent(snackbarAnnouncement)
                snackbarAnnouncement
                    .text
                    .add(materialSnackbar.context.getString(R.string.snackbar_accessibility_action, snackbarTextView.text, snackbarButton.text))
                // A null content description lets services read the added text rather than a
                // description.
                snackbarAnnouncement.contentDescription = null
                accessibilityManager.sendAccessibilityEvent(snackbarAnnouncement)
            }
        }
    }

    /************************************************************************************
     * Accessibility manager reference.
     ************************************************************************************/
    @VisibleForTesting
    fun getAccessibilityManager(): AccessibilityManager {
        return materialSnackbar.context.getAccessibilityManager() as AccessibilityManager
    }

    /************************************************************************************
     * Show materialSnackbar on the content view.
     * after the delay or action performed by an user the snackbar can be dismiss or animated
     * to go out of the screen
     ************************************************************************************/
    fun show() {
        // The announcement is sent before the snackbar is shown, using the view already built in
        // showMessage. Calling show again repeats the announcement.
        announceAction()
        materialSnackbar.show()
    }
}
