package com.lanrilor.privacy.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lanrilor.privacy.PrivacyManager

/**
 * This custom toolbar View is used so that we can handle dynamic styling of the toolbar
 *
 * @param context The Context the view is running in, through which it can access the current
 *     theme, resources, etc.
 */
class AWPrivacyToolbar : Toolbar {

    constructor(context: Context) : super(context)

    /**
     * Apply the theme to the toolbar.
     */
    private fun applyTheme(toolbar: Toolbar) {
        // Does nothing when there is no config or theme, so the toolbar keeps its XML styling.
        PrivacyManager.privacyConfig?.privacyTheme?.apply {
            val childCount = toolbar.childCount
            // The range includes childCount, so the last pass gets null from getChildAt and
            // matches neither type check.
            for (i in 0..childCount) {
                val view = toolbar.getChildAt(i)
                // Tints image buttons, such as the navigation icon, with the title color so they
                // match the title text.
                navigationBarTitleColor?.let { titleColor ->
                    if (view is ImageButton) {
                        val drawable = view.drawable
                        // SRC_ATOP keeps the icon's alpha shape and replaces only its color.
                        drawable.colorFilter = PorterDuffColorFilter(titleColor,
                                PorterDuff.Mode.SRC_ATOP)
                    }
                    setTitleTextColor(titleColor)
                }
                // Text views get the bar color too, so no child keeps a different background over
                // the bar.
                navigationBarBackgroundColor?.let { actionBarColor ->
                    if (view is TextView) {
                        view.setBackgroundColor(actionBarColor)
                    }
                    setBackgroundColor(actionBarColor)
                }
            }
        }
    }

    // Re-apply the theme each time the toolbar lays out its children
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Runs on every layout pass because children such as the navigation button can be added
        // after construction.
        applyTheme(this as Toolbar)
    }

    /**
     * Constructor required by Android framework, inflates from XML if used there
     *
     * @param context The Context the view is running in, through which it can access the current
     *     theme, resources, etc.
     * @param attributeSet The attributes of the XML tag that is inflating the view.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * Constructor required by Android framework, inflates from XML if used there
     *
     * @param context The Context the view is running in, through which it can access the current
     *     theme, resources, etc.
     * @param attributeSet The attributes of the XML tag that is inflating the view.
     * @param defaultStyle An attribute in the current theme that contains a reference to a style
     *     resource that supplies default values for the view. Can be 0 to not look for defaults.
     */
    constructor(context: Context, attributeSet: AttributeSet?, defaultStyle: Int) :
            super(context, attributeSet, defaultStyle)
}
