/*
 * Shows a list of strings as clickable link rows, each string holding a title and a URL joined by
 * SEPARATOR. onBindViewHolder hands each string and the click factory to LinkViewHolder.bind,
 * which splits the string, fills or hides the two text views and sets the row's click action.
 */
package com.lanrilor.visionux.ui.components.card.longcard

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.visionux.R

class LinksTileAdapter(
    val data: List<String>,
    val onLinkClicked: (String) -> (() -> Unit)
) : RecyclerView.Adapter<LinksTileAdapter.LinkViewHolder>() {

    companion object {
        private const val TAG = "LinksTileAdapter"
        // Separates the title from the URL within each item string
        const val SEPARATOR = "@$--$@"
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) {
        holder.bind(data[position], onLinkClicked)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinkViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.link_tile_item, parent, false)
        return LinkViewHolder(view)
    }

    inner class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.link_title)
        var urlView: TextView = itemView.findViewById(R.id.link_url)
        private var titleIndex = 0
        private val urlIndex = 1

        fun bind(itemData: String, onLinkClicked:  (String) -> () -> Unit) {
            val split = itemData.split(SEPARATOR)
            // Any count other than two, such as three pieces from "a@$--$@b@$--$@c" or one piece
            // when there is no separator, shows only the first piece as the URL.
            if (split.size != 2) {
                Log.w(TAG,"Split of titleAndUrl has size: ${split.size}")
                urlView.text = split[0]
                urlView.visibility = View.VISIBLE
                titleView.visibility = View.GONE
                itemView.setOnClickListener { onLinkClicked(split[0])() }
                return
            }
            if (split[titleIndex].isNotBlank()) {
                titleView.text = split[titleIndex]
                titleView.visibility = View.VISIBLE
            } else {
                titleView.visibility = View.GONE
            }
            if (split[urlIndex].isNotBlank()) {
                urlView.text = split[urlIndex]
                urlView.visibility = View.VISIBLE
            } else {
                urlView.visibility = View.GONE
            }

            // Set again on every bind, so a recycled row never keeps the previous item's link; a
            // blank URL is still passed on.
            itemView.setOnClickListener { onLinkClicked(split[urlIndex])() }
        }
    }
}
