/*
 * An empty-data view that shows a header, a subheader, an optional image and an optional colored
 * action button. Its values come either from XML attributes read in the constructors or from
 * create, which sets the fields after construction. bindState copies the fields into the inflated
 * layout. It runs on every attach and configuration change, and it throws when the header or
 * subheader is missing. It also hides the image on landscape handsets and hides the button when
 * there is no action text. Becoming visible sends accessibility announcements and starts or
 * freezes the image animation; hiding resets the image state.
 */
package com.lanrilor.visionux.ui.patterns

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.VisibleForTesting
import androidx.annotation.NonNull
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.lanrilor.visionux.core.R
import com.lanrilor.visionux.ui.components.Button
import app.card.binding.MeasureHelper
import app.card.binding.getAccessibilityManager
import app.card.binding.isTablet
import app.card.binding.startVectorAnimation

/**
 * Use [EmptyState] when no data is available.
 */
class EmptyState : LinearLayout {

    /**
     * Required: bindState throws InflateException if this is null or empty when the view is
     * attached.
     */
    internal var stateHeader: String? = null

    /**
     * Required in the same way as stateHeader.
     */
    internal var stateSubHeader: String? = null

    /**
     * When null, bindState hides the image view.
     */
    internal var stateImage: Drawable? = null

    /**
     * When null or empty, bindState hides the action button and actionColor is not used.
     */
    internal var actionText: String? = null

    // Only the single-argument constructor applies the default color;
    // the others take it from the attributes.
    @ColorRes
    internal var actionColor: Int = 0

    private val logTag = "Vision/EmptyState"

    companion object {
        /**
         * Creates a new [EmptyState] instance using the supplied values.
         */
        @JvmStatic
        @NonNull
        fun create(
                context: Context,
                header: String,
                subHeader: String,
                stateImage: Drawable,
                @ColorRes actionColor: Int,
                actionText: String
        ): EmptyState {
            // Null attrs mean readAttributes does nothing, so the values are assigned afterwards;
            // this works because bindState reads the fields only once the view is attached.
            val internalContext = ContextThemeWrapper(context,
                    R.style.EmptyState)

            return EmptyState(context = internalContext, attrs = null,
                    defStyle = R.style.EmptyState).apply {
                stateHeader = header
                stateSubHeader = subHeader
                this.actionColor = actionColor
                this.stateImage = stateImage
                this.actionText = actionText
            }
        }
    }

    /**
     * Constructs a new instance of [EmptyState] that can later be
     * bound to state.
     *
     * @param context a [Context] in which the view will run.
     */
    constructor(context: Context) : super(context) {
        // No attributes exist here, so the fields other than the color stay null until set;
        // attaching without a header then throws.
        actionColor = R.color.default_blue
        inflateLayout()
    }

    /**
     * Constructs a new instance of [EmptyState] that can later be
     * bound to state.
     *
     * The `header` and `subHeader` attributes are mandatory; `image`,
     * `actionText` and `actionColor` are optional.
     *
     *  @param context a [Context] in which the view will run.
     *  @param attrs specifies the attribute file to be used.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Reads the attributes before inflating the layout; the inflated views get these values
        // only later, in bindState.
        readAttributes(attrs)
        inflateLayout()
    }

    /**
     * Constructs a new instance of [EmptyState] that can later be bound to state.
     *
     * The `header` and `subHeader` attributes are mandatory; `image`,
     * `actionText` and `actionColor` are optional.
     *
     *  @param context a [Context] in which the view will run.
     *  @param attrs specifies the attribute file to be used.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        readAttributes(attrs)
        inflateLayout()
    }

    @VisibleForTesting
    internal fun bindState() {
        // The check happens on attach, not in the constructor, so a missing attribute surfaces
        // when the view enters a window.
        if (stateHeader.isNullOrEmpty()) {
            throw InflateException(
                    "Mandatory attribute `state_header` missing")
        }

        if (stateSubHeader.isNullOrEmpty()) {
            throw InflateException(
                    "Mandatory attribute `state_subHeader` missing")
        }

        this.findViewById<TextView>(R.id.header).apply {
            text = stateHeader

            // The cast relies on the header sitting directly in a LinearLayout; the top margin
            // comes from a dimension, and the other three margins are reset to 0.
            val layoutParams = this.layoutParams as LinearLayout.LayoutParams

            layoutParams.setMargins(
                    0,
                    resources.getDimension(R.dimen.emptystate_header_margin_top).toInt(),
                    0, 0)
        }

        this.findViewById<TextView>(R.id.subheader).apply { text = stateSubHeader }

        // The drawable is set even when the image ends up hidden.
        this.findViewById<AppCompatImageView>(R.id.image)
                .apply { setImageDrawable(stateImage) }

        if (stateImage == null || !shouldShowImage()) {
            this.findViewById<ImageView>(R.id.image).apply { visibility = View.GONE }
        } else {
            this.findViewById<ImageView>(R.id.image).apply { visibility = View.VISIBLE }
        }

        if (actionText.isNullOrEmpty()) {
            this.findViewById<Button>(R.id.emptyStateAction).apply {
                visibility = View.GONE
            }
        } else {
            this.findViewById<Button>(R.id.emptyStateAction).apply {
                // The button is tinted with actionColor and always gets white text.
                ViewCompat.setBackgroundTintList(this,
                        ContextCompat.getColorStateList(context, actionColor))
                setTextColor(ContextCompat.getColor(context, R.color.white))
                text = actionText
            }
        }

        // Runs after every bind, so each attach or configuration change announces again and
        // restarts the image handling.
        announceState()
        updateImage()
    }

    /**
     * On a tablet it returns true. On a handset it returns true in portrait and false in landscape
     * or any other orientation.
     */
    @Suppress("ReturnCount", "WeakerAccess")
    @VisibleForTesting
    internal fun shouldShowImage(): Boolean {
        // Tablets always show the image, handsets only in portrait.
        if (!context.isTablet()) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                return true
            }
        } else {
            return true
        }

        return false
    }

    /**
     * Binding here rather than in the constructor lets create and the attribute constructors both
     * set the fields first.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindState()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        // Any orientation other than landscape, including a null config, is logged as portrait.
        Log.d(logTag, "Orientation changed to " +
                if (newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    "landscape"
                } else {
                    "portrait"
                })
        super.onConfigurationChanged(newConfig)
        // Rebinding lets the image visibility follow the new orientation through shouldShowImage.
        bindState()
    }

    override fun setOnClickListener(l: OnClickListener?) {
        // The listener goes to the action button, so clicks elsewhere on the view do not reach it.
        this.findViewById<Button>(R.id.emptyStateAction).setOnClickListener(l)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        // super has already updated the visibility here, so announceState sees VISIBLE and can
        // announce.
        if (visibility == View.VISIBLE) {
            announceState()
            updateImage()
        } else {
            // Hiding resets the image's drawable state with the negated state_static and
            // state_dynamic attributes instead of starting an animation.
            this.findViewById<AppCompatImageView>(R.id.image)
                    .setImageState(intArrayOf(-R.attr.state_static,
                            -R.attr.state_dynamic), false)
        }
    }

    @get:VisibleForTesting
    internal val accessibilityManager: AccessibilityManager
        get() {
            // Fetched from the context on every read rather than cached.
            return context.getAccessibilityManager()
        }

    @VisibleForTesting
    internal fun readAttributes(attrs: AttributeSet?) {
        // Null attrs, as passed by create, leave every field untouched.
        attrs?.let {
            context.obtainStyledAttributes(it, R.styleable.EmptyState).let { attributes ->
                stateHeader = attributes.getString(
                        R.styleable.EmptyState_header)
                stateSubHeader = attributes.getString(
                        R.styleable.EmptyState_subHeader)

                // -1 means that no image attribute was given.
                val imageId = attributes.getResourceId(R.styleable.EmptyState_image,
                        -1)
                stateImage = if (imageId == -1) null else ContextCompat.getDrawable(context, imageId)

                // Defaults to default_blue when the attribute is absent, so only a view built with
                // null attrs keeps 0 until a value is assigned.
                actionColor = attributes.getResourceId(
                        R.styleable.EmptyState_actionColor,
                        R.color.default_blue)

                actionText = attributes.getString(
                        R.styleable.EmptyState_actionText)

                // Reading is finished, so the typed array is released here and must not be used
                // after this line.
                attributes.recycle()
            }
        }
    }

    private fun inflateLayout() {
        val layoutInflater = LayoutInflater.from(context)

        // Attaching to this view makes the layout's children findable with findViewById in
        // bindState and the other methods.
        layoutInflater.inflate(R.layout.pattern_empty_state, this, true)
    }

    private fun announceState() {
        this.accessibilityManager.let {
            // Nothing is announced when accessibility is off or the view is not visible.
            if (it.isEnabled && visibility == View.VISIBLE) {
                val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT).also {
                    onInitializeAccessibilityEvent(it)
                    val noItemsFound = context.getString(R.string.no_items_found)
                    // The event carries the no_items_found text, and after it the header and
                    // subheader are announced separately.
                    it.text.add(noItemsFound)
                }

                it.sendAccessibilityEvent(event)

                this.findViewById<TextView>(R.id.header)
                        .announceForAccessibility(stateHeader)
                this.findViewById<TextView>(R.id.subheader)
                        .announceForAccessibility(stateSubHeader)
            }
        }
    }

    private fun updateImage() {
        // When MeasureHelper.isEnabled is true the vector animation starts; otherwise the image is
        // held in its static state.
        if (MeasureHelper.isEnabled) {
            this.findViewById<AppCompatImageView>(R.id.image).startVectorAnimation()
        } else {
            this.findViewById<AppCompatImageView>(R.id.image)
                    .setImageState(intArrayOf(R.attr.state_static), false)
        }
    }
}
