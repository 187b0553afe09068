/*
 * Shows tiles in a vertical grid whose column count depends on whether the device is a tablet, and
 * passes the title to the adapter rather than to a header view. The constructor reads only the
 * shared title attribute and inflates the layout. Each attach builds a new adapter from the
 * inherited data, a grid manager with a per-position span lookup, and the spacing decoration.
 */
package com.lanrilor.visionux.ui.components.card.tile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.card.binding.RetainedMarker
import app.card.binding.isTablet
import com.lanrilor.visionux.core.R

@RetainedMarker
class VerticalTilesContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : BaseTilesContainer(context, attrs, defStyle) {

    private val tiles: RecyclerView get() = findViewById(R.id.tiles)

    init {
        readAttributes(attrs)
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.component_vertical_tiles_container, this, true)
    }

    @VisibleForTesting
    fun readAttributes(attrs: AttributeSet?) {
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.BaseTilesContainer).apply {
                tilesHeader = getString(R.styleable.BaseTilesContainer_title) ?: ""
                recycle()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val spanCount = if (context.isTablet()) {
            SPAN_LARGE
        } else {
            SPAN_SMALL
        }
        val layoutManager = GridLayoutManager(context, spanCount)

        adapter = VerticalTilesAdapter(data)
        // With SPAN_SMALL, a type-0 item fills all 3 columns on its own row, and type-1 items
        // share rows three at a time.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // View type 0 spans the whole row, view type 1 a single column
            override fun getSpanSize(position: Int): Int {
                return when(getVerticalTilesAdapter()?.getItemViewType(position)) {
                    0 -> {
                        val spanCount = if (context.isTablet()) {
                            SPAN_LARGE
                        } else {
                            SPAN_SMALL
                        }
                        spanCount
                    }
                    1 -> 1
                    else -> -1
                }
            }
        }

        tiles.layoutManager = layoutManager

        // The title reaches the adapter before the adapter is attached to the list; with no title,
        // the list is padded on every side instead.
        getVerticalTilesAdapter()?.headerTitle = tilesHeader
        if (tilesHeader.isEmpty()) {
            val margin = resources.getDimension(R.dimen.tiles_container_margin).toInt()
            tiles.setPadding(margin, margin, margin, margin)
        }

        tiles.adapter = adapter

        // The offset decoration is added once, so spacing does not stack if the view is reattached.
        if (tiles.itemDecorationCount == 0) tiles.addItemDecoration(ItemOffsetDecoration(context, R.dimen.tile_margin))
    }

    /**
     * Returns null when no adapter is set; the cast throws for an adapter of another type.
     */
    fun getVerticalTilesAdapter() = adapter?.let { it as VerticalTilesAdapter }

    companion object {
        /**
         * Column counts for phone and tablet; HorizontalTilesContainer also uses them to size its
         * tiles and to decide whether to show its button.
         */
        const val SPAN_SMALL = 3
        const val SPAN_LARGE = 6
    }
}
