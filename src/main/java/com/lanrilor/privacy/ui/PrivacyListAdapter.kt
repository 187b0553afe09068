/*
 * Binds each AWPrivacyData to a row showing an optional title and a details text. A tap becomes a
 * navigate call on the callback, with a bundle holding the details title and the item type's enum
 * name. Tapping a row whose item has no fragment type does nothing.
 */
package com.lanrilor.privacy.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.privacy.PrivacyKeys
import com.lanrilor.privacy.R

/**
 * Rows of a privacy list; a tap opens the row's screen with its title and section.
 */
class PrivacyListAdapter(
    private val activity: Activity?,
    private val items: List<AWPrivacyData>,
    private val callback: AWPrivacyFragmentCallback
) : RecyclerView.Adapter<PrivacyListAdapter.RowHolder>() {

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.gdpr_privacy_list_item_title)!!
        val detailsView: TextView = view.findViewById(R.id.gdpr_privacy_list_item_details)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        // Falls back to the parent's context when the adapter was given no activity.
        val view = LayoutInflater.from(activity ?: parent.context)
            .inflate(R.layout.gdpr_privacy_list_item, parent, false)
        return RowHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.titleView.text = item.title
        // A null title hides the title view, so a row can show details alone. Visibility is set on
        // every bind because holders are reused for other rows.
        holder.titleView.visibility = if (item.title == null) View.GONE else View.VISIBLE
        holder.detailsView.text = item.detailsTitle
        // Only items that carry a typeface change the details view's typeface.
        item.typeface?.let { holder.detailsView.typeface = it }
        holder.itemView.setOnClickListener {
            val target = item.fragmentType ?: return@setOnClickListener
            val args = Bundle().apply {
                putString(PrivacyKeys.DEVICE_MANAGEMENT_TITLE_KEY, item.detailsTitle)
                item.itemType?.let { putString(PrivacyKeys.DEVICE_MANAGEMENT_ITEM_TYPE_KEY, it.name) }
            }
            // The target type is passed as both current and target, and the screen is always
            // back-stacked, so back returns to this list.
            callback.navigate(true, target, target, args)
        }
    }
}
