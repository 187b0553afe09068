// Stand-in for the YouTube Android Player API's base activity (com.google.android.youtube.player, not on Maven Central): a plain Activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
