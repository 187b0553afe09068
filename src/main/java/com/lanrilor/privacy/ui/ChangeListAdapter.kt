/*
 * Feeds a RecyclerView with rows built from a list of PrivacyViewModel items. onCreateViewHolder
 * inflates the dm_change_list_item layout, and each holder looks up its three child views once.
 * onBindViewHolder then copies an item's title, subTitle and imageId into those views. The list
 * and the inflater come only from the two-argument constructor.
 */
package com.lanrilor.privacy.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.privacy.R
import com.lanrilor.privacy.changeNotification.PrivacyViewModel

class ChangeListAdapter: RecyclerView.Adapter<ChangeListAdapter.DmChangeViewHolder> {
    /**
     * Stored as passed in, not copied, so its size and contents are what the adapter reports.
     */
    private lateinit var dmDetails : List<PrivacyViewModel>
    private lateinit var layoutInflater : LayoutInflater

    /**
     * Calls the empty constructor first, then fills both lateinit fields that every override
     * reads.
     */
    constructor(context: Context, dmDetails: List<PrivacyViewModel>) : this() {
        layoutInflater = LayoutInflater.from(context)
        this.dmDetails = dmDetails
    }

    constructor()
    override fun getItemCount(): Int = dmDetails.size

    override fun onBindViewHolder(holder: DmChangeViewHolder, position: Int) {
        holder.titleView.text = dmDetails[position].title
        holder.detailsView.text = dmDetails[position].subTitle
        holder.imageView.setImageResource(dmDetails[position].imageId)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChangeListAdapter.DmChangeViewHolder {
        // Passing false attaches nothing yet: the parent only supplies layout params, and
        // RecyclerView adds the row itself.
        return DmChangeViewHolder(layoutInflater.inflate(R.layout.dm_change_list_item, parent, false))
    }

    inner class DmChangeViewHolder : RecyclerView.ViewHolder {
        var titleView : TextView
        var detailsView : TextView
        var imageView : ImageView
        constructor(itemView: View) : super(itemView) {
            titleView = itemView.findViewById(R.id.dm_list_item_title)!!
            detailsView = itemView.findViewById(R.id.dm_list_item_details)!!
            imageView = itemView.findViewById(R.id.dm_list_item_image)!!
        }
    }
}
