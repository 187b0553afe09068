/*
 * Shows a message banner in one of three inflated sub-layouts (information, single-line,
 * double-line), filled with a message, an optional icon and up to two action buttons. Content
 * comes either from XML attributes through readAttributes or from Builder through the private
 * constructor, and in both cases inflateLayout runs last. On attach, onAttachedToWindow binds the
 * sub-layout matching type; while type is TYPE_NONE and an icon or action text exists, it binds
 * both line layouts instead. The next onMeasure then calls selectLineLayout, which keeps one line
 * layout based on ellipsis and applies click listeners stored while the type was unresolved.
 */
package com.lanrilor.visionux.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.annotation.ColorRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import lib.ui.core.resources.UiResources

class Banner : LinearLayout {

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(attrs)
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(attrs)
        inflateLayout()
    }

    /**
     * Builder path: fields are copied from the builder first, and build passes null attrs, so
     * readAttributes changes nothing and auto keeps its default true even when the builder sets a
     * type.
     */
    private constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, builder: Builder) :
        super(context, attrs, defStyleAttr) {
        type = builder.type
        icon = builder.icon
        message = builder.message
        primaryActionText = builder.primaryActionText
        secondaryActionText = builder.secondaryActionText
        primaryActionColor = builder.primaryActionColor
        secondaryActionColor = builder.secondaryActionColor
        readAttributes(attrs)
        inflateLayout()
    }

    private val logTag = "Vision/Banner"
    @VisibleForTesting
    var auto = true
        internal set
    @VisibleForTesting
    internal var message = ""
    @VisibleForTesting
    internal var type = TYPE_NONE
    @VisibleForTesting
    internal var icon: Drawable? = null
    @VisibleForTesting
    internal var primaryActionText: String? = null
    @VisibleForTesting
    internal var secondaryActionText: String? = null
    @VisibleForTesting
    @ColorRes
    internal var primaryActionColor = 0
    @VisibleForTesting
    @ColorRes
    internal var secondaryActionColor = 0

    /**
     * Filled only while type is TYPE_NONE; selectLineLayout hands them to the buttons once it
     * fixes the line type, checking isInitialized first because they are lateinit.
     */
    private lateinit var primaryActionClickListener: OnClickListener
    private lateinit var secondaryActionClickListener: OnClickListener

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(UiResources.LayoutIds.component_banner, this, true)
    }

    /**
     * Fills one sub-layout. IDs are looked up inside bannerView, so the same message, icon and
     * action IDs can exist in each layout. Information layouts get only the message; the others
     * also get the icon, button colors and button texts.
     */
    private fun bindBannerView(bannerView: View) {
        val messageView = bannerView.findViewById<TextView>(UiResources.IdResources.message)
        messageView.text = message

        if (type != TYPE_INFORMATION) {
            if (icon != null)
                bannerView.findViewById<AppCompatImageView>(UiResources.IdResources.icon)
                    .setImageDrawable(icon)
            else
                bannerView.findViewById<AppCompatImageView>(UiResources.IdResources.icon).visibility =
                    View.GONE

            val primaryAction = bannerView.findViewById<Button>(UiResources.IdResources.primaryAction)
            val secondaryAction = bannerView.findViewById<Button>(UiResources.IdResources.secondaryAction)

            // The colors are resource IDs and are resolved to color values here against the
            // current context.
            primaryAction.setTextColor(ContextCompat.getColor(context, primaryActionColor))
            secondaryAction.setTextColor(ContextCompat.getColor(context, secondaryActionColor))

            // Example: primaryActionText null with secondaryActionText "Undo" throws here, during
            // attach, after the colors are set but before any button is hidden or given text.
            if (primaryActionText.isNullOrEmpty() && !secondaryActionText.isNullOrEmpty())
                throw IllegalArgumentException(
                    "Use primaryAction if only one button is needed. Using only " +
                            "secondaryAction instead of primaryAction will cause this exception."
                )

            // Null and empty both count as absent, so the Builder's default empty strings hide
            // both buttons.
            if (secondaryActionText.isNullOrEmpty())
                secondaryAction.visibility = View.GONE
            else
                secondaryAction.text = secondaryActionText

            if (primaryActionText.isNullOrEmpty())
                primaryAction.visibility = View.GONE
            else
                primaryAction.text = primaryActionText
        }
    }

    /**
     * Runs after every measure but acts only while type is TYPE_NONE; because it assigns a line
     * type, later calls do nothing. The choice depends on hasEllipsizedMessage, which reads the
     * single-line message's Layout and reports false while that Layout is null.
     */
    @VisibleForTesting
    internal fun selectLineLayout() {

        if (type == TYPE_NONE) {

            if (hasEllipsizedMessage()) {

                type = TYPE_DOUBLE_LINE
                findViewById<View>(UiResources.IdResources.doubleLine).visibility = View.VISIBLE
                findViewById<View>(UiResources.IdResources.singleLine).visibility = View.GONE
            } else {
                type = TYPE_SINGLE_LINE
                findViewById<View>(UiResources.IdResources.singleLine).visibility = View.VISIBLE
                findViewById<View>(UiResources.IdResources.doubleLine).visibility = View.GONE
            }

            // type now holds a line type, so the setters attach these stored listeners to the
            // chosen layout's buttons instead of storing them again.
            if (::primaryActionClickListener.isInitialized) {
                setPrimaryActionClickListener(primaryActionClickListener)
            }

            if (::secondaryActionClickListener.isInitialized) {
                setSecondaryActionClickListener(secondaryActionClickListener)
            }

        }
    }

    /**
     * Hides the banner, then detaches it from its parent; the is check also rules out a null
     * parent.
     */
    fun hide() {
        visibility = View.GONE
        val parentView = parent
        if (parentView != null && parentView is ViewGroup) {
            (parentView as ViewGroup).removeView(this)
        }
    }

    /**
     * Binding happens on attach, so values set after construction but before attach are the ones
     * shown. For TYPE_NONE, a banner with no icon and no action text becomes an information
     * banner; otherwise both line layouts are shown and bound so the single-line message can be
     * measured, and selectLineLayout hides one of them later.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        when (type) {
            TYPE_SINGLE_LINE -> {
                findViewById<View>(UiResources.IdResources.singleLine).visibility = View.VISIBLE
                bindBannerView(findViewById<View>(UiResources.IdResources.singleLine))
            }
            TYPE_DOUBLE_LINE -> {
                findViewById<View>(UiResources.IdResources.doubleLine).visibility = View.VISIBLE
                bindBannerView(findViewById<View>(UiResources.IdResources.doubleLine))
            }
            TYPE_INFORMATION -> {
                findViewById<View>(UiResources.IdResources.information).visibility = View.VISIBLE
                bindBannerView(findViewById<View>(UiResources.IdResources.information))
            }
            else -> {
                if (shouldUseInformationLayout()) {
                    type = TYPE_INFORMATION
                    findViewById<View>(UiResources.IdResources.information).visibility = View.VISIBLE
                    bindBannerView(findViewById<View>(UiResources.IdResources.information))
                } else {
                    findViewById<View>(UiResources.IdResources.singleLine).visibility = View.VISIBLE
                    findViewById<View>(UiResources.IdResources.doubleLine).visibility = View.VISIBLE
                    bindBannerView(findViewById<View>(UiResources.IdResources.singleLine))
                    bindBannerView(findViewById<View>(UiResources.IdResources.doubleLine))
                }
            }
        }
    }

    /**
     * selectLineLayout comes after super.onMeasure so the children, including the single-line
     * message, have just been measured when ellipsis is checked.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        selectLineLayout()
    }

    @VisibleForTesting
    internal fun readAttributes(attrs: AttributeSet?) {
        // With null attrs, as in the one-argument and Builder constructors, nothing below runs and
        // the current values stay.
        attrs?.let {
            val attributes = context.obtainStyledAttributes(attrs, UiResources.StyleableResources.Banner)
            // The integer is stored as is and compared with the companion constants; a missing
            // attribute gives 0, TYPE_NONE, leaving the type to be resolved at attach and measure.
            type = attributes.getInt(UiResources.StyleableResources.Banner_bannerType, 0)
            if (type != 0)
                auto = false
            // A missing message is kept as an empty string.
            message = attributes.getString(UiResources.StyleableResources.Banner_bannerMessage) ?: ""
            // -1 marks a missing icon reference and leads to a null icon.
            val iconId = attributes.getResourceId(UiResources.StyleableResources.Banner_bannerIcon, -1)
            icon = if (iconId == -1) null else ContextCompat.getDrawable(context, iconId)
            primaryActionColor =
                attributes.getResourceId(UiResources.StyleableResources.Banner_primaryActionColor, UiResources.ColorResources.default_blue)
            secondaryActionColor =
                attributes.getResourceId(UiResources.StyleableResources.Banner_secondaryActionColor, UiResources.ColorResources.default_blue)
            // Texts may stay null here; every later check uses isNullOrEmpty.
            primaryActionText = attributes.getString(UiResources.StyleableResources.Banner_primaryActionText)
            secondaryActionText = attributes.getString(UiResources.StyleableResources.Banner_secondaryActionText)
            // The TypedArray is recycled only after every value has been read from it.
            attributes.recycle()
        }
    }

    /**
     * While the type is unresolved the listener is only stored, and a later call replaces it; with
     * a line type it goes straight to that layout's primary button; with TYPE_INFORMATION it is
     * dropped and a warning is logged.
     */
    fun setPrimaryActionClickListener(listener: OnClickListener) {
        when (type) {
            TYPE_NONE -> primaryActionClickListener = listener
            TYPE_SINGLE_LINE -> findViewById<View>(UiResources.IdResources.singleLine).findViewById<Button>(UiResources.IdResources.primaryAction)
                .setOnClickListener(listener)
            TYPE_DOUBLE_LINE -> findViewById<View>(UiResources.IdResources.doubleLine).findViewById<Button>(UiResources.IdResources.primaryAction)
                .setOnClickListener(listener)
            else -> Log.w(logTag, "Information banners do not have actions to accept click listeners")
        }
    }

    /**
     * Same dispatch as setPrimaryActionClickListener, applied to the secondary button.
     */
    fun setSecondaryActionClickListener(listener: OnClickListener) {
        when (type) {
            TYPE_NONE -> secondaryActionClickListener = listener
            TYPE_SINGLE_LINE -> findViewById<View>(UiResources.IdResources.singleLine).findViewById<Button>(UiResources.IdResources.secondaryAction)
                .setOnClickListener(listener)
            TYPE_DOUBLE_LINE -> findViewById<View>(UiResources.IdResources.doubleLine).findViewById<Button>(UiResources.IdResources.secondaryAction)
                .setOnClickListener(listener)
            else -> Log.w(logTag, "Information banners do not have actions to accept click listeners")
        }
    }

    /**
     * True only when there is no icon and neither action has text; whitespace-only text such as "
     * " still counts as present because isNullOrEmpty does not trim.
     */
    @VisibleForTesting
    internal fun shouldUseInformationLayout(): Boolean {
        return icon == null && primaryActionText.isNullOrEmpty() && secondaryActionText.isNullOrEmpty()
    }

    /**
     * Always inspects the copy of the message inside the single-line layout. Example: lineCount 2
     * with getEllipsisCount(1) = 7 returns true on the first pass; a null Layout returns false.
     */
    @VisibleForTesting
    internal fun hasEllipsizedMessage(): Boolean {
        val singleLine = findViewById<View>(UiResources.IdResources.singleLine)
        val messageView = singleLine.findViewById<TextView>(UiResources.IdResources.message)
        val layout = messageView.layout
        if (layout != null) {
            var line = layout.lineCount - 1
            // Starts at the last line index. Any line with a non-zero ellipsis
            // count means the single-line view cuts off the message.
            while (line >= 0) {
                val ellipsisCount = layout.getEllipsisCount(line)
                if (ellipsisCount > 0)
                    return true
                line--
            }
        }
        return false
    }

    /**
     * readAttributes stores bannerType directly into type, so XML values are checked against these
     * constants, with 0 meaning not yet resolved.
     */
    companion object {
        const val TYPE_NONE = 0
        const val TYPE_INFORMATION = 1
        const val TYPE_SINGLE_LINE = 2
        const val TYPE_DOUBLE_LINE = 3

        @Retention(AnnotationRetention.SOURCE)
        @IntDef(TYPE_NONE, TYPE_INFORMATION, TYPE_SINGLE_LINE, TYPE_DOUBLE_LINE)
        annotation class BannerTypeDef
    }

    /**
     * Collects values for the private Banner constructor. Defaults are an empty message, empty
     * action texts (so both buttons end up hidden) and default_blue for both colors.
     */
    class Builder(val context: Context) {

        @BannerTypeDef
        internal var type = TYPE_NONE
        internal var icon: Drawable? = null
        internal var message = ""
        internal var primaryActionText = ""
        internal var secondaryActionText = ""
        @ColorRes
        internal var primaryActionColor = UiResources.ColorResources.default_blue
        @ColorRes
        internal var secondaryActionColor = UiResources.ColorResources.default_blue

        fun withType(@BannerTypeDef type: Int) = apply { this.type = type }

        fun withIcon(icon: Drawable) = apply { this.icon = icon }

        fun withMessage(message: String) = apply { this.message = message }

        fun withPrimaryActionColor(@ColorRes primaryActionColor: Int) = apply { this.primaryActionColor = primaryActionColor }

        fun withPrimaryActionText(primaryActionText: String) = apply { this.primaryActionText = primaryActionText }

        fun withSecondaryActionColor(@ColorRes secondaryActionColor: Int) = apply { this.secondaryActionColor = secondaryActionColor }

        fun withSecondaryActionText(secondaryActionText: String) = apply { this.secondaryActionText = secondaryActionText }

        /**
         * Wraps the context in the WrapView style and also passes that style as defStyleAttr;
         * attrs is null, so the builder's values are the ones kept.
         */
        fun build(): Banner {
            return Banner(ContextThemeWrapper(context, UiResources.StyleResources.WrapView), null, UiResources.StyleResources.WrapView, this)
        }
    }

}
