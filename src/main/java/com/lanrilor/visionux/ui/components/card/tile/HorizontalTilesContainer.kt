/*
 * Shows a strip of tiles that scrolls sideways in a grid of one or two rows, with an optional
 * header and a "show all" button. The constructor reads the XML attributes first, then inflates
 * the layout and fixes the tile width, so the row count and flags are set before any layout
 * happens. Each attach to a window builds a new adapter from the inherited data and a horizontal
 * grid manager that forces the cached width on every tile. It then decides whether the header and
 * button are shown from the title, the item count and the flags.
 */
package com.lanrilor.visionux.ui.components.card.tile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.card.binding.RetainedMarker
import app.card.binding.SpaceItemDecoration
import app.card.binding.getDeviceWidth
import app.card.binding.isTablet
import com.lanrilor.visionux.core.R

@RetainedMarker
class HorizontalTilesContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : BaseTilesContainer(context, attrs, defStyle) {

    var singleRow: Boolean = false
    @VisibleForTesting
    var shouldShowTitleRow: Boolean = true
    @VisibleForTesting
    var shouldShowExpandButton: Boolean = true
    @VisibleForTesting
    var rowCount: Int = 2

    @VisibleForTesting
    internal var tileWidth = -1

    /**
     * These are looked up by id on every access, so they only resolve after initView has inflated
     * the layout.
     */
    private val tiles: RecyclerView get() = findViewById(R.id.tiles)
    private val header: TextView get() = findViewById(R.id.header)
    private val expand: TextView get() = findViewById(R.id.expand)

    init {
        readAttributes(attrs)
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.component_horizontal_tiles_container, this, true)
        tileWidth = computeTileWidth(context)
    }

    /**
     * Sizes a tile so that SPAN_SMALL or SPAN_LARGE tiles fill the screen width minus the side
     * margins and the gaps between tiles. For example, a 1080 px phone with a 16 px default margin
     * and a 4 px tile margin gives sideMargin 32 and tileMargin 4*2*2 = 16, so (1080 - 48) / 3 =
     * 344 px, truncated.
     */
    @VisibleForTesting
    fun computeTileWidth(context: Context): Int {
        if (tileWidth == -1) {
            val deviceWidth = context.getDeviceWidth()
            val sideMargin = context.resources.getDimension(R.dimen.default_margin) * 2

            val spanCount = if (context.isTablet()) {
                VerticalTilesContainer.SPAN_LARGE
            } else {
                VerticalTilesContainer.SPAN_SMALL
            }
            val tileMargin = (context.resources.getDimension(R.dimen.tile_margin) * 2 * (spanCount - 1)).toInt()

            tileWidth = ((deviceWidth - (sideMargin + tileMargin)) / spanCount).toInt()
        }
        return tileWidth
    }

    @VisibleForTesting
    fun readAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.HorizontalTilesContainer).apply {
                singleRow = getBoolean(R.styleable.HorizontalTilesContainer_singleRow, false)
                rowCount = if (singleRow) 1 else 2
                shouldShowTitleRow = getBoolean(R.styleable.HorizontalTilesContainer_showTitleRow, true)
                shouldShowExpandButton = getBoolean(R.styleable.HorizontalTilesContainer_showExpandButton, true)
                recycle()
            }
            context.obtainStyledAttributes(attrs, R.styleable.BaseTilesContainer).apply {
                tilesHeader = getString(R.styleable.BaseTilesContainer_title) ?: ""
                recycle()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        adapter = HorizontalTilesAdapter(data)
        tiles.layoutManager = object : GridLayoutManager(context, rowCount,
            RecyclerView.HORIZONTAL, false) {
            // Gives every tile the precomputed width
            override fun checkLayoutParams(layoutParams: RecyclerView.LayoutParams?): Boolean {
                // The width is overwritten on every check and the params are always accepted.
                layoutParams?.width = tileWidth
                return true
            }
        }
        // The spacing decoration is added once, so repeated attaches keep the same spacing.
        if (tiles.itemDecorationCount == 0) tiles.addItemDecoration(SpaceItemDecoration(context, R.dimen.tile_margin))
        tiles.adapter = adapter

        if (tilesHeader.isNotEmpty()) {
            header.text = tilesHeader
        } else {
            header.visibility = View.GONE
        }

        expand.text = context.getString(R.string.show_all_options, data.size)
        val spanCount = if (context.isTablet()) {
            VerticalTilesContainer.SPAN_LARGE
        } else {
            VerticalTilesContainer.SPAN_SMALL
        }
        // Compares against the number of tiles that fit across the screen. On a phone, 3 items
        // hide the button, while 4 items keep it with the text built from 4.
        if (data.size <= spanCount) {
            expand.visibility = View.GONE
        }
        // This method only ever sets visibility to GONE and never back to VISIBLE.
        if (!shouldShowExpandButton) {
            expand.visibility = View.GONE
        }

        // This overrides the checks above: it hides both the header and the button and pads the
        // list on all sides.
        if (!shouldShowTitleRow) {
            header.visibility = View.GONE
            expand.visibility = View.GONE
            val margin = resources.getDimension(R.dimen.tiles_container_margin).toInt()
            tiles.setPadding(margin, margin, margin, margin)
        }
    }

    fun setExpandClickListener(listener: OnClickListener) {
        expand.setOnClickListener(listener)
    }

    /**
     * Returns null when no adapter is set; the cast throws if the adapter is of another type.
     */
    fun getHorizontalTilesAdapter() = adapter?.let { it as HorizontalTilesAdapter }
}
