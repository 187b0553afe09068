package com.lanrilor.visionux.ui.components.card.tile

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.annotation.NonNull
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.RecyclerView
import app.card.binding.isTablet

/**
 * Applies spacing to items in a list in the specified RecyclerView.
 * Dynamically takes the number of columns needed, depending on the kind of device.
 */
class ItemOffsetDecoration(
    @NonNull context: Context,
    @DimenRes itemOffsetId: Int
) : RecyclerView.ItemDecoration() {

    @VisibleForTesting
    var spacing = 0

    init {
        spacing = context.resources.getDimensionPixelSize(itemOffsetId)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Tablets use 6 columns and other devices 3; this must match the grid's span count or the
        // row edges are wrong.
        val context = parent.context!!
        // Example: with 3 columns and a header, positions 1 to 3 form the first tile row.
        val numberOfColumns = if (context.isTablet()) 6 else 3
        val hasHeader =
            if (parent.adapter is VerticalTilesAdapter) (parent.adapter as VerticalTilesAdapter).hasHeader() else false

        if (hasHeader) {
            // The first item on the list is the header, which gets only horizontal spacing.
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect[spacing, 0, spacing] = 0
                // The first row of tiles gets no top spacing.
            } else if (parent.getChildLayoutPosition(view) <= numberOfColumns) {
                outRect[spacing, 0, spacing] = spacing
                // The last row gets no bottom spacing.
            } else if ((parent.getChildLayoutPosition(view) - 1) / numberOfColumns == ((parent.adapter as VerticalTilesAdapter).itemCount - 2) / numberOfColumns) {
                outRect[spacing, spacing, spacing] = 0
            } else {
                outRect[spacing, spacing, spacing] = spacing
            }
        } else {
            outRect[spacing, spacing, spacing] = spacing
        }
    }
}
