package com.lanrilor.feature

/**
 * Channels are declared from least to most stable; description is the display text, e.g. GA shows
 * as "Release".
 */
enum class FeatureChannel(val description: String) {
    Dev("Development"),
    Alpha("Alpha"),
    Beta("Beta"),
    GA("Release");

    interface ChannelLabelProvider {
        /** Return label to show for [channel]. */
        fun getChannelLabel(channel: FeatureChannel): String
    }
}
