// Stand-in for the PDF kit's media playback (not rebuilt): only the playback info YouTubePlayerActivity reads.
package com.pspdfkit.media;

public final class MediaPlayback {

    private MediaPlayback() {
    }

    /** How a media item starts: whether it plays at once, and from which second. */
    public static final class PlaybackInfo {
        public final boolean autoPlay;
        public final int startTime;

        public PlaybackInfo(boolean autoPlay, int startTime) {
            this.autoPlay = autoPlay;
            this.startTime = startTime;
        }
    }
}
