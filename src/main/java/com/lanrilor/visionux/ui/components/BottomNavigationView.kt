/*
 * Extends the Material bottom navigation bar so that selected items use one tint color, by default
 * the theme's primary color. Each constructor reads the XML attributes first and then calls
 * refreshItemViews. That method applies the text colors, applies the icon tint only when
 * single-tone icons are requested, and clears the large label's padding on each item.
 */
package com.lanrilor.visionux.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import lib.ui.core.resources.UiResources
import app.card.binding.getPrimaryColor

class BottomNavigationView : com.google.android.material.bottomnavigation.BottomNavigationView {

    @VisibleForTesting
    @StyleRes
    internal var style = 0

    @VisibleForTesting
    internal var singleTone: Boolean = false

    /**
     * A getPrimaryColor result of -1 counts as no primary color and falls back on obsidian2. This
     * initializer runs before the constructor bodies, so readAttributes can override the value and
     * also use it as its default.
     */
    @VisibleForTesting
    internal var selectedTintColor = context.getPrimaryColor().takeUnless { it == -1 } ?: ContextCompat.getColor(context, UiResources.ColorResources.obsidian2)

    constructor(context: Context) : super(context) {
        refreshItemViews()
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        readAttributes(attributeSet)
        refreshItemViews()
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        readAttributes(attributeSet)
        refreshItemViews()
    }

    @VisibleForTesting
    internal fun createIconColorStateList(): ColorStateList {
        // A ColorStateList uses the first state that matches, so the checked state must come
        // before the empty catch-all. A checked item gets selectedTintColor, and any other item
        // gets the unselected color.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(
            selectedTintColor,
            ContextCompat.getColor(context, UiResources.ColorResources.bottom_nav_icon_color_unselected)
        )
        return ColorStateList(states, colors)
    }

    @VisibleForTesting
    internal fun createTextColorStateList(): ColorStateList {
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(
            selectedTintColor,
            ContextCompat.getColor(context, UiResources.ColorResources.bottom_nav_text_color_unselected)
        )
        return ColorStateList(states, colors)
    }

    @VisibleForTesting
    internal fun refreshItemViews() {
        itemTextColor = createTextColorStateList()
        itemIconTintList = if (singleTone) createIconColorStateList() else null
        // Treats the first child as the menu view that holds the items. The nullable cast and safe
        // calls skip any index that has no item view.
        val menuView = getChildAt(0) as BottomNavigationMenuView
        for (itemIndex in 0..menuView.childCount) {
            val itemView = menuView.getChildAt(itemIndex) as BottomNavigationItemView?
            itemView?.findViewById<TextView>(UiResources.IdResources.largeLabel)?.setPadding(0, 0, 0, 0)
        }
    }

    @VisibleForTesting
    internal fun readSelectedTintColor(attributeSet: AttributeSet): Int {
        // The array holds a single attribute, so its value sits at index 0, with the current
        // selectedTintColor as the fallback.
        val attributes = intArrayOf(UiResources.AttrResources.selected_tint_color)
        val typedArray = context.obtainStyledAttributes(attributeSet, attributes)

        val color = typedArray.getColor(0, selectedTintColor)
        typedArray.recycle()
        return color
    }

    @VisibleForTesting
    internal fun readAttributes(attributeSet: AttributeSet?) {
        attributeSet?.let { attrs ->
            this.style = attrs.styleAttribute
            // Read as a boolean from the app namespace, using the entry name of the
            // single_tone_icon attribute resource.
            this.singleTone =
                attrs.getAttributeBooleanValue(
                    "http://schemas.android.com/apk/res-auto",
                    context.resources.getResourceEntryName(UiResources.AttrResources.single_tone_icon),
                    false
                )
            this.selectedTintColor = readSelectedTintColor(attrs)
        }
    }

}
