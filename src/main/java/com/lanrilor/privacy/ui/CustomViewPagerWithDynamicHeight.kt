/*
 * Sizes a ViewPager to its tallest child when the parent leaves height open, then measures again
 * with that height fixed.
 */
package com.lanrilor.privacy.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

class CustomViewPagerWithDynamicHeight : ViewPager {
    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var heightMeasureSpec = heightMeasureSpec
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // When the height is not fixed, use the height of the tallest child.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            // The first pass lets ViewPager measure itself before the children are measured one by
            // one.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val count = childCount
            var maxHeight = 0
            for (i in 0 until count) {
                val child = getChildAt(i)

                // Unbounded height lets each child report its full content height, so children of
                // 120 and 300 pixels give 300.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                val childHeight = child.measuredHeight
                if (childHeight > maxHeight)
                    maxHeight = childHeight
            }
            // With no children, maxHeight stays 0.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
        }
        // An EXACTLY height from the parent reaches this call unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
