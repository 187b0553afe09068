/*
 * Draws a string as a tiled watermark. The text is wrapped into a StaticLayout of fixed 150 dp
 * width, and copies are drawn in a grid of rows and columns across the view, each rotated by
 * textRotation. Property setters rebuild the layout through updateTextLayout and request a new
 * measure or a redraw. onMeasure turns the layout size into grid counts, and onDraw walks that
 * grid. XML attributes are read once in the constructors through applyAttributes.
 */
package com.lanrilor.login.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import com.lanrilor.core.R

import app.card.binding.convertDpToPixel
import app.card.binding.isNightMode

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class AWWatermarkView : View {
    /**
     * Shared by every rebuilt layout; updateTextLayout sets its color, alpha and size before each
     * build, and the StaticLayout draws with it.
     */
    private val textPaint: TextPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG or TextPaint.LINEAR_TEXT_FLAG)
    lateinit var textLayout: StaticLayout

    //instance of string for rendering watermark text.
    var text: String = ""
        set(value) {
            field = value
            // Every text change rebuilds the StaticLayout, since wrapping and size depend on the
            // string, and measures the view again, since the grid counts depend on that size.
            updateTextLayout()  // Ensure text layout is updated when text changes
            requestLayout()
            invalidate()
        }

    // text font size (in DP)
    var textSize: Int = DEFAULT_TEXT_SIZE
        set(value) {
            field = value
            updateTextLayout()  // Ensure text layout is updated when text size changes
            requestLayout()
            invalidate()
        }

    // text transparency between 20% and 100%.
    var textAlpha: Float = DEFAULT_TEXT_ALPHA
        set(value) {
            // For example 0.05 is stored as 0.2 and 1.5 as 1.0 before the paint is updated.
            field = clampAlpha(value) // Ensure alpha value is clamped between 20% and 100%
            updateTextLayout()  // Ensure text layout is updated when alpha changes
            invalidate()
        }

    // text color; its own alpha is replaced by textAlpha when drawing
    var color: Int = Color.parseColor(DEFAULT_TEXT_COLOR)
        set(value) {
            field = value
            updateTextLayout()
            invalidate()
        }

    /**
     * Degrees passed to Canvas.rotate for every tile; it only triggers a redraw, because wrapping
     * and grid counts do not depend on it.
     */
    var textRotation: Int = DEFAULT_TEXT_ROTATION
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Grid counts and cached layout size: onMeasure derives the counts from textWidth and
     * textHeight, and onDraw uses all four.
     */
    private var columnCount = 0
    private var rowCount = 0
    private var textWidth = 0f
    private var textHeight = 0f

    companion object {
        private const val DEFAULT_TEXT_ALPHA = 0.2f
        private const val DEFAULT_LINE_SPACING = 1.0f
        private const val DEFAULT_TEXT_COLOR = "#0079B8"
        private const val DEFAULT_TEXT_ROTATION = -45
        private const val DEFAULT_TEXT_SIZE = 17
        private const val TEXT_WIDTH_DP = 150
        private const val PADDING_DP = 8
        private const val SPACING_FACTOR = .1
        private const val ALPHA_BOOST = 20
    }

    constructor(context: Context) : super(context) {
        applyAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        applyAttributes(context, attrs)
    }

    private fun clampAlpha(alpha: Float): Float {
        return min(1.0f, max(0.2f, alpha))
    }

    /**
     * Runs only with an AttributeSet, so a view built in code keeps the defaults and empty text
     * until its properties are set. Text is assigned after alpha, color and size, whose rebuilds
     * return early on empty text, so the layout is first built with all three in place.
     */
    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.AWWatermarkView)
            try {
                // Apply attributes
                textAlpha = typedArray.getFloat(
                    R.styleable.AWWatermarkView_textAlpha,
                    DEFAULT_TEXT_ALPHA
                )

                // If NightMode On increase the text alpha
                if (context.isNightMode()) {
                    textAlpha += ALPHA_BOOST
                }

                color = typedArray.getColor(
                    R.styleable.AWWatermarkView_color,
                    Color.parseColor(DEFAULT_TEXT_COLOR)
                )
                textSize = typedArray.getInt(
                    R.styleable.AWWatermarkView_textSize,
                    DEFAULT_TEXT_SIZE
                )
                text = typedArray.getString(R.styleable.AWWatermarkView_watermarkText) ?: ""
                textRotation = typedArray.getInt(
                    R.styleable.AWWatermarkView_textRotation,
                    DEFAULT_TEXT_ROTATION
                )
            } finally {
                typedArray.recycle()  // Ensure the TypedArray is recycled
            }

        }
    }

    /**
     * Returns early on empty text, which leaves textLayout uninitialized; onDraw checks the same
     * condition before touching it.
     */
    private fun updateTextLayout() {
        if (TextUtils.isEmpty(text)) return
        textPaint.color = color
        // Maps the 0.2 to 1.0 fraction to a 0 to 255 paint alpha, e.g. 0.2 * 255 = 51.
        textPaint.alpha = (textAlpha * 255.0).roundToInt()
        textPaint.textSize = context.convertDpToPixel(textSize.toFloat())
        val textWidth = context.convertDpToPixel(TEXT_WIDTH_DP.toFloat()).roundToInt()
        // StaticLayout.Builder exists from API 23 on; older devices use the constructor with the
        // same width, alignment, spacing multiplier 1.0, extra spacing 0 and no font padding.
        textLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0.0f, DEFAULT_LINE_SPACING)
                .setIncludePad(false)
                .build()
        } else {
            StaticLayout(
                text,
                textPaint,
                textWidth,
                Layout.Alignment.ALIGN_NORMAL,
                DEFAULT_LINE_SPACING,
                0.0f,
                false
            )
        }

        // Set height & width
        textHeight = textLayout.height.toFloat()
        // The layout's width is the requested 150 dp width, so textWidth stays fixed for a given
        // density while textHeight grows with the number of wrapped lines.
        this.textWidth = textLayout.width.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (TextUtils.isEmpty(text)) return

        // Set paddings
        val padding = PADDING_DP
        var x = context.convertDpToPixel(padding.toFloat())
        // Rows start 10% down the view, e.g. 200 px on a 2000 px tall view; each row's columns
        // start 8 dp from the left edge.
        var y = (height * SPACING_FACTOR).toFloat()

        // Draw Watermarks
        for (i in 0 until rowCount) {
            for (j in 0 until columnCount) {
                canvas.save();
                // Rotates about the tile's own top-left point and then moves the origin there, so
                // each text block turns in place; save and restore keep one tile's transform from
                // carrying into the next.
                canvas.rotate(textRotation.toFloat(), x, y)
                canvas.translate(x, y);
                textLayout.draw(canvas)
                // Move to the previous watermark's right side
                x += textWidth
                canvas.restore()
            }
            // Make row-based distance the longest edge of the watermark
            y += if (textHeight > textWidth) textHeight else textWidth
            x = context.convertDpToPixel(padding.toFloat())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Counts are rounded, not floored: a 1080 px wide view with a 450 px wide layout gives
        // 1080 / 450 = 2.4, so 2 columns. The super call has already set the measured size.
        columnCount = Math.round(MeasureSpec.getSize(widthMeasureSpec) / textWidth)
        rowCount = Math.round(MeasureSpec.getSize(heightMeasureSpec) / textHeight)

    }
}
