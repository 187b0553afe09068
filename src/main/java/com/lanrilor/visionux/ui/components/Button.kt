/*
 * Provides a MaterialButton subclass whose height tier and accessibility click label come from XML
 * attributes, plus factory methods that build themed solid, outline and text instances. Every
 * constructor reads attributes first and then calls applyStyle. applyStyle applies the default
 * solid colours only when no style was resolved, and always installs the accessibility delegate.
 * onMeasure maps buttonHeight to a dimension resource. Medium and tall heights only set minHeight.
 * The short height also strips vertical padding and forces the measured height, unless the system
 * font scale is above 1.
 */
package com.lanrilor.visionux.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.provider.Settings
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import androidx.annotation.StyleRes
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.lanrilor.visionux.core.R
import com.google.android.material.button.MaterialButton
import app.card.binding.MeasureHelper
import app.card.binding.getPrimaryColor
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmStatic

/**
 * This extends the Default MaterialButton of Android.
 *
 * The new button is designed to handle set of different states and colors.
 * It also helps in providing various styling and sizing options using
 *       style={style_name} or app:button_height={size}
 *

Types :
- SolidButton
- OutlineButton
- TextButton
Size :
- Small
- medium
- large
*/
class Button : MaterialButton {

    /**
     * Height tiers are plain integers compared in onMeasure; any other value read from attributes
     * falls back to the medium dimension.
     */
    companion object {
        const val HEIGHT_TALL      = 48
        const val HEIGHT_MEDIUM     = 36
        const val HEIGHT_SHORT      = 24

        @JvmStatic
        fun solidButton(context: Context) : Button {
            // The style id is passed both as theme and as defStyleAttr, so the three-argument
            // constructor stores it in style when it is positive, and applyStyle skips its
            // defaults; the solid tint is then set here explicitly.
            return Button(
                ContextThemeWrapper(context, R.style.Vision_Button),
                null,
                R.style.Vision_Button
            ).also {
                it.backgroundTintList = ContextCompat.getColorStateList(context, R.color.solid_button)
            }
        }

        @JvmStatic
        fun outlineButton(context: Context) : Button {
            return Button(
                ContextThemeWrapper(context, R.style.Vision_Button_Outline),
                null,
                R.style.Vision_Button_Outline
            ).also {
                // A transparent tint hides the background fill, so the ripple is given the colour
                // from getPrimaryColor to keep presses visible.
                it.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.transparent)
                it.rippleColor = ColorStateList.valueOf(context.getPrimaryColor())
            }
        }

        @JvmStatic
        fun textButton(context: Context) : Button {
            return Button(
                ContextThemeWrapper(context, R.style.Vision_Button_Text),
                null,
                R.style.Vision_Button_Text
            ).also {
                // Same colouring as outlineButton; only the theme and style id differ.
                it.backgroundTintList = ContextCompat.getColorStateList(context, android.R.color.transparent)
                it.rippleColor = ColorStateList.valueOf(context.getPrimaryColor())
            }
        }

        /**
         * SOURCE retention means the annotation is discarded at compile time.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class ButtonVariant
    }

    /**
     * Instance Values
     */
    @VisibleForTesting
    @StyleRes internal var style : Int = 0
    /**
     * Stays medium unless readAttributes finds a button_height attribute.
     */
    @VisibleForTesting
    internal var buttonHeight = HEIGHT_MEDIUM
    /**
     * Read by the accessibility delegate each time node info is built, so changes after
     * construction still take effect.
     */
    internal var activationMessage : String? = null

    /**
     * Reads the font scale from the system settings
     */
    @VisibleForTesting
    internal fun getFontScale() : Float {
        // When FONT_SCALE is not stored, the font scale of the current configuration is used.
        return Settings.System.getFloat(
            context.getContentResolver(),
            Settings.System.FONT_SCALE,
            context.getResources().getConfiguration().fontScale
        )
    }

    /**
     * Without attributes, style stays 0, so applyStyle always applies the solid defaults here.
     */
    constructor(context: Context) : super(context) {
        applyStyle()
    }

    /**
     * The context is wrapped in the Vision_Button theme, and style comes only from a style=
     * attribute; without one, applyStyle applies the solid colours.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(ContextThemeWrapper(context, R.style.Vision_Button), attrs) {
        readAttributes(attrs)
        applyStyle()
    }

    /**
     * readAttributes runs before the fallback, so an explicit style attribute takes priority over
     * defStyleAttr.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(attrs)
        if (style == 0 && defStyleAttr > 0) {
            style = defStyleAttr
        }
        applyStyle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Example: button_height=24 selects button_height_short, while an unlisted value such as
        // 40 gets button_height_medium.
        val desiredHeight = when (buttonHeight) {
            HEIGHT_TALL -> {
                context.getResources().getDimension(R.dimen.button_height_tall)
            }
            HEIGHT_SHORT -> {
                context.getResources().getDimension(R.dimen.button_height_short)
            }
            else -> {
                context.getResources().getDimension(R.dimen.button_height_medium)
            }
        }.toInt()

        // Using minHeight rather than a fixed height lets a multi-line label grow the button past
        // the tier height.
        if (buttonHeight != HEIGHT_SHORT) {
            //Set minHeight (in case lines > 1) and measure
            this.minHeight = desiredHeight
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        } else if (getFontScale() > 1) {
            //Overrides minHeight check for accessibly options where user increases
            //the displayed font scale
            this.minHeight = desiredHeight
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Reached only for the short tier at a font scale of 1 or less. Vertical padding is
        // zeroed, which persists on the view, and after the superclass measures, the height is
        // replaced with the short dimension resolved against the spec.
        setPadding(getPaddingStart(), 0, getPaddingEnd(), 0)

        // Force measurement
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Set the dimensions
        setMeasuredDimension(
            getMeasuredWidth(), MeasureHelper.resolveMeasure(
                desiredHeight, heightMeasureSpec
            )
        )
    }

    @VisibleForTesting
    fun applyStyle() {
        // A style of 0 means neither a style attribute nor a positive defStyleAttr was given.
        if (style == 0){
            backgroundTintList = ContextCompat.getColorStateList(context, R.color.solid_button)
            setTextColor(ContextCompat.getColorStateList(context, R.color.solid_button_text))
        }
        // Called on every applyStyle, and each call replaces the delegate set before it.
        setupAccessibility()
    }

    @VisibleForTesting
    fun setupAccessibility() {
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat(){
            override fun onInitializeAccessibilityNodeInfo(
                host: View?,
                info: AccessibilityNodeInfoCompat?
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                val message = activationMessage
                // With a null or empty message the node keeps its default click action; otherwise
                // ACTION_CLICK is added with the message as its spoken label.
                if (!message.isNullOrEmpty() && info != null)
                    info.addAction(
                        AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfoCompat.ACTION_CLICK,
                            activationMessage
                        )
                    )
            }
        })
    }


    @VisibleForTesting
    fun readAttributes(attrs: AttributeSet?) {
        attrs?.let {
            // styleAttribute is 0 when the tag has no style= attribute.
            style = attrs.styleAttribute
            val ta = context.obtainStyledAttributes(attrs, R.styleable.Button)
            buttonHeight = ta.getInt(R.styleable.Button_button_height, HEIGHT_MEDIUM)
            activationMessage = ta.getString(R.styleable.Button_activation_message)
            // The TypedArray must be recycled once read; the values are already stored in the
            // fields.
            ta.recycle()
        }
    }

}
