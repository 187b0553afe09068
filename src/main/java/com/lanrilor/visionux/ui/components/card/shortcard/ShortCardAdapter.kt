/*
 * Shows a list of ShortCardViewModel items in a RecyclerView, each drawn by a ShortCardView.
 * replaceData computes a DiffUtil diff between the held list and the new data, swaps the contents
 * in place, then sends item-level change notifications.
 */
package com.lanrilor.visionux.ui.components.card.shortcard

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class ShortCardAdapter(
    data: MutableList<ShortCardViewModel>
): RecyclerView.Adapter<ShortCardAdapter.ShortCardViewHolder>() {

    inner class ShortCardViewHolder(var cardView: ShortCardView): RecyclerView.ViewHolder(cardView) {
        fun bind(model: ShortCardViewModel) {
            cardView.setViewModel(model)
        }
    }

    /**
     * Holds the caller's list object itself, not a copy, so replaceData also changes the caller's
     * list.
     */
    private val items: MutableList<ShortCardViewModel> = data

    override fun getItemCount(): Int = items.size

    fun getItems() = items

    override fun onBindViewHolder(holder: ShortCardViewHolder, position: Int) {
            holder.bind(items[position])
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShortCardViewHolder {
        val context = parent.context
        val shortCardView = ShortCardView(context)
        return ShortCardViewHolder(shortCardView)
    }
    
    /**
     * The diff must be calculated before clear(), because oldList is this same list object;
     * clearing first would compare the new data against itself.
     */
    fun replaceData(newData: List<ShortCardViewModel>) {
        val diff = DiffUtil.calculateDiff(
            ShortCardDiffCallback(
                oldList = items,
                newList = newData
            )
        )
        items.apply {
            this.clear()
            this.addAll(newData)
        }
        diff.dispatchUpdatesTo(this)
    }
    
}
