/*
 * Extends TilesAdapter with an optional header row at position 0, which exists whenever
 * headerTitle is non-empty. Item count, view type and binding all check hasHeader, so tile
 * positions move down by headerCount. ItemOffsetDecoration also calls hasHeader to pick its
 * spacing.
 */
package com.lanrilor.visionux.ui.components.card.tile

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import com.lanrilor.visionux.core.R
import app.card.binding.RetainedMarker

/**
 * RecyclerView.Adapter for a Card, containing vertical style Tiles.
 */
@RetainedMarker
class VerticalTilesAdapter(tiles: MutableList<TileViewModel>) : TilesAdapter(tiles) {
    private var headerPosition = 0
    private val headerCount = 1

    override fun getItemCount(): Int {
        // Five tiles with a header title give six rows.
        return super.getItemCount() + if (hasHeader()) headerCount else 0
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 is a tile whenever there is no header title.
        return if (position == headerPosition && hasHeader()) VIEW_TYPE_HEADER else VIEW_TYPE_TILE
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            holder.setHeaderText(headerTitle)
        } else {
            // Position 3 binds tile index 2 when a header is shown.
            super.onBindViewHolder(
                holder,
                if (hasHeader()) position - headerCount else position
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.vertical_tile_container_header, null, false)
            )
        } else super.onCreateViewHolder(parent, viewType)
    }

    fun hasHeader(): Boolean {
        // A null or empty headerTitle turns the header off.
        return !TextUtils.isEmpty(headerTitle)
    }

    companion object {
        /**
         * Header and tile rows are told apart by these view type values.
         */
        const val VIEW_TYPE_HEADER: Int = 0x0
        const val VIEW_TYPE_TILE: Int = 0x1

        @Retention(AnnotationRetention.SOURCE)
        annotation class Marker
    }
}
