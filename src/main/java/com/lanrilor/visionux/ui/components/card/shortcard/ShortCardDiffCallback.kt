/*
 * Tells DiffUtil how two lists of short-card view models differ: items are the same when equal by
 * ==, and their contents are the same when title and description agree.
 */
package com.lanrilor.visionux.ui.components.card.shortcard

import androidx.recyclerview.widget.DiffUtil

class ShortCardDiffCallback(private val oldList: List<ShortCardViewModel>,
                            private val newList: List<ShortCardViewModel>) : DiffUtil.Callback(){

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Other fields are not compared, so a change only there is not reported as a content
        // change.
        return oldList[oldItemPosition].title == newList[newItemPosition].title &&
                oldList[oldItemPosition].description == newList[newItemPosition].description
    }
}
