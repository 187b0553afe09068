/*
 * RecyclerView adapter that binds TileViewModel items into CardTileBinding rows, reading them
 * straight from the list it was given. updateData diffs the old contents against the new with
 * TileDiffCallback, rewrites the same list in place and dispatches only the changed positions.
 * ViewHolder has a binding constructor, used by onCreateViewHolder, and a plain-view one that only
 * finds a header TextView. bind and setHeaderText do nothing when their field was never set.
 */
package com.lanrilor.visionux.ui.components.card.tile

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.visionux.core.R
import app.card.databinding.CardTileBinding

open class TilesAdapter(val data: MutableList<TileViewModel>): RecyclerView.Adapter<TilesAdapter.ViewHolder>() {

    /**
     * Set by VerticalTilesContainer; the header flag given to TileDiffCallback is true only for a
     * non-blank title on a VerticalTilesAdapter.
     */
    var headerTitle: String = ""

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
         holder.bind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CardTileBinding.inflate(LayoutInflater.from(parent.context))
        return ViewHolder(binding)
    }

    override fun getItemCount() = data.size

    fun updateData(newData: List<TileViewModel>) {
        // The diff is computed before clearing, because the callback is handed the live data list.
        val diffResult = DiffUtil.calculateDiff(TileDiffCallback(headerTitle.isNotBlank() && this is VerticalTilesAdapter, data, newData))
        data.clear()
        data.addAll(newData)
        diffResult.dispatchUpdatesTo(this)
    }

    inner class ViewHolder : RecyclerView.ViewHolder {

        lateinit var binding: CardTileBinding
        lateinit var header: TextView

        constructor(binding: CardTileBinding): super(binding.root) {
            this.binding = binding
            // Clips the primary icon to its outline, which needs API 21 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.binding.primaryIcon.clipToOutline = true
            }
        }

        constructor(view: View): super(view) {
            header = view.findViewById(R.id.cardHeader)
        }

        fun bind(item: TileViewModel) {
            // Holders built from a plain View have no binding, so binding is skipped for them.
            if (::binding.isInitialized) {
                binding.setViewmodel(item)
                binding.executePendingBindings()
            }
        }

        fun setHeaderText(title: String) {
            if (::header.isInitialized) {
                header.text = title
            }
        }
    }
}
