/*
 * Compares old and new tile lists for DiffUtil, optionally counting position zero as a header row
 * with no list entry. With the header flag set, each later position maps to list index position
 * minus one; identity compares whole tiles by equality, while contents compare only their text.
 */
package com.lanrilor.visionux.ui.components.card.tile

import androidx.recyclerview.widget.DiffUtil

class TileDiffCallback(
    private val hasHeader: Boolean,
    private val oldList: List<TileViewModel>,
    private val newList: List<TileViewModel>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        // The adapter shows the header row whenever there is a title, even with no tiles, so an
        // empty list counts as one row, not zero.
        return oldList.size + if (hasHeader) 1 else 0
    }

    override fun getNewListSize(): Int {
        return newList.size + if (hasHeader) 1 else 0
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return if (hasHeader) {
            // The header matches only itself: old 0 against new 0 is the same item, old 0 against
            // new 3 is not.
            if (oldItemPosition == 0 || newItemPosition == 0) {
                oldItemPosition == newItemPosition
            } else {
                oldList[oldItemPosition - 1] == newList[newItemPosition - 1]
            }
        } else {
            oldList[oldItemPosition] == newList[newItemPosition]
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return if (hasHeader) {
            if (oldItemPosition == 0 || newItemPosition == 0) {
                // Header contents never count as changed.
                true
            } else {
                oldList[oldItemPosition - 1].text == newList[newItemPosition - 1].text
            }
        } else {
            oldList[oldItemPosition].text == newList[newItemPosition].text
        }
    }
}
