// Stand-in for the YouTube Android Player API's initialization results (not on Maven Central): the player service is never there.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
