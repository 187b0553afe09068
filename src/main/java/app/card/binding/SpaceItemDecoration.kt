/*
 * Item decoration that gives every RecyclerView item the same padding on all four sides, using one
 * dimension read at construction.
 */
package app.card.binding

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.annotation.NonNull
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration(
    @NonNull context: Context,
    @DimenRes itemOffsetId: Int
) : RecyclerView.ItemDecoration() {

    /**
     * Pixel size of the dimension resource; tests may reassign it, and later layout passes use the
     * new value.
     */
    @VisibleForTesting
    var spacing: Int = context.resources.getDimensionPixelSize(itemOffsetId)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // This replaces whatever the superclass set. Neighbouring items each add this spacing, so
        // the gap between two items is twice it.
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
