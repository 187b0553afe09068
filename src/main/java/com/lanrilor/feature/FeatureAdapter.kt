/*
 * Lists the registry's features that allow local enablement and are not UNAVAILABLE as checkboxes.
 * Each user toggle goes through the feature's own listener, if it has one, and then the
 * confirmation callback. A host object made for each toggle lets that listener confirm the change
 * or revert the checkbox.
 */
package com.lanrilor.feature

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.lanrilor.feature.databinding.FragmentFeatureitemBinding

internal class FeatureAdapter(private val registry: FeatureRegistry,
                              private val callbacks: FeatureAdapterCallbacks) : RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder>() {

    /**
     * Hooks for the hosting screen: confirmToggle returning false reverts the checkbox, and
     * fragment is handed to feature listeners through the host.
     */
    interface FeatureAdapterCallbacks {
        fun confirmToggle(enable: Boolean, feature: Feature): Boolean
        val channelLabeler: FeatureChannel.ChannelLabelProvider?
        val fragment: Fragment
    }

    private val items: List<Feature>

    /**
     * With no feature listener the host confirms at once; otherwise the listener decides when, or
     * whether, to call confirm or cancel.
     */
    private fun requestToggle(feature: Feature, button: CompoundButton, enable: Boolean) {
        val stateToggleHost = object : FeatureHost {
            override fun confirm() {
                if (!callbacks.confirmToggle(enable, feature)) {
                    cancel()
                }
            }

            override fun getFragment(): Fragment {
                return callbacks.fragment
            }

            override fun cancel() {
                // This re-enters the change listener with !enable, which requests nothing when
                // that matches the registry state.
                button.isChecked = !enable
            }
        }
        val listener = feature.localEnablementListenerValue
        if (listener != null) {
            listener(feature.featureId, if (enable) StateValue.ENABLED else StateValue.DISABLED, stateToggleHost)
        } else {
            stateToggleHost.confirm()
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        val feature = items[position]
        // Set before isChecked so a recycled holder never fires the previous feature's listener;
        // comparing with the registry skips changes made by binding itself.
        holder.enabledCheck.setOnCheckedChangeListener { compoundButton, b ->
            if (b != registry.isEnabled(feature.featureId)) {
                requestToggle(feature, compoundButton, b)
            }
        }

        holder.enabledCheck.isChecked = registry.isEnabled(feature.featureId)
        holder.enabledCheck.contentDescription = feature.summaryText
        holder.summaryView.text = feature.summaryText


        val channel = feature.channel
        // Falls back to the channel's own description when there is no labeler or it returns null.
        val description = callbacks.channelLabeler?.getChannelLabel(channel)
                ?: channel.description
        holder.channelView.text = description
        holder.rootView.tag = feature
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_featureitem, parent, false)
        return FeatureViewHolder(view)
    }

    internal inner class FeatureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val binding: FragmentFeatureitemBinding = FragmentFeatureitemBinding.bind(view)
        val channelView: TextView
            get() = binding.channel
        val enabledCheck: CheckBox
            get() = binding.enabledCheck
        val summaryView: TextView
            get() = binding.summary
        val rootView: View
            get() = itemView

        override fun toString(): String {
            return super.toString() + " '" + enabledCheck.text + "'"
        }
    }

    init {
        // Filtered once here, so later registrations or state changes need a new adapter to show
        // up.
        val list = registry.getFeatures().filter {
            it.isLocalEnablementAllowed && registry.resolveState(it.featureId).value != StateValue.UNAVAILABLE
        }
        items = list
    }
}
