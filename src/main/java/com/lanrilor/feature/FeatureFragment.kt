/*
 * Shows the features of a FeatureRegistry in a RecyclerView through a FeatureAdapter. setRegistry
 * must be called with a non-null registry before the fragment attaches. The adapter callbacks send
 * toggle confirmations to that registry and read the label provider field each time they are used.
 */
package com.lanrilor.feature

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class FeatureFragment : Fragment() {
    private var registry: FeatureRegistry? = null
    private var channelLabelProvider: FeatureChannel.ChannelLabelProvider? = null
    private lateinit var featureAdapter: FeatureAdapter


    /**
     * requireNotNull throws IllegalArgumentException if no registry was set before attachment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Ensure required values were configured.
        requireNotNull(registry)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_feature_list, container, false)

        // If the layout root is not a RecyclerView, featureAdapter stays uninitialized and the
        // view is returned unchanged.
        if (view is RecyclerView) {
            val listRegistry = registry!!
            val callbacks = createAdapterCallbacks()
            featureAdapter = FeatureAdapter(listRegistry, callbacks)

            view.adapter = featureAdapter
        }

        return view
    }

    fun getRegistry(): FeatureRegistry? {
        return registry
    }

    fun setRegistry(registry: FeatureRegistry?) {
        this.registry = registry
    }

    fun getChannelLabelProvider(): FeatureChannel.ChannelLabelProvider? {
        return channelLabelProvider
    }

    fun setChannelLabelProvider(provider: FeatureChannel.ChannelLabelProvider?) {
        this.channelLabelProvider = provider
    }

    private fun createAdapterCallbacks(): FeatureAdapter.FeatureAdapterCallbacks {
        return object : FeatureAdapter.FeatureAdapterCallbacks {
            override val channelLabeler: FeatureChannel.ChannelLabelProvider?
                get() = channelLabelProvider

            override fun confirmToggle(enable: Boolean, feature: Feature): Boolean {
                // Reports false when the registry has since been set to null.
                return registry?.setFeatureEnabled(feature.id, enable) ?: false
            }

            override val fragment: Fragment = this@FeatureFragment
        }
    }
}
