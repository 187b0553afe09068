/*
 * Plays a YouTube video for a media URI passed in the launching intent. onCreate runs setupPlayer,
 * which inflates the layout, reads the URI and starts the player with an API key taken from the
 * app's manifest meta-data, with this activity as the listener. On success the progress bar is
 * hidden and the video is loaded or cued from the URI's "v" parameter and its playback info. If
 * the key lookup fails the activity finishes; if initialization fails only a toast is shown.
 */
package com.pspdfkit.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.pspdfkit.R;
import com.pspdfkit.media.MediaPlayback;
import com.pspdfkit.media.MediaUri;
import com.pspdfkit.utils.PdfLog;

/**
 * This activity is used to playback video annotations that reference a video hosted on YouTube.
 */
public class YouTubePlayerActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener {
    /**
     * Intent extra key holding the MediaUri parcelable to play.
     */
    public static final String MEDIA_URI_EXTRA = "PSPDFKit.MediaURI";
    /**
     * Manifest meta-data name under which the YouTube API key is looked up.
     */
    private static final String apiKeyMetaDataName = "youtube_api_key";

    YouTubePlayerView playerView;
    ProgressBar progressBar;
    MediaPlayback.PlaybackInfo playbackInfo;
    private MediaUri mediaUri;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // All creation work, including super.onCreate, lives in setupPlayer, so an override of
        // setupPlayer controls the whole setup.
        setupPlayer(savedInstanceState);
    }

    protected void setupPlayer(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pspdf__you_tube_activity);
        mediaUri = getIntent().getParcelableExtra(MEDIA_URI_EXTRA);
        progressBar = findViewById(R.id.pspdf__youtube_progressbar);
        playerView = findViewById(R.id.pspdf__youtube_player);

        try {
            Bundle bundle = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // metaData is null when the app declares no meta-data; throwing NameNotFoundException
            // sends that case down the same logging and finish path.
            if (bundle == null) {
                throw new PackageManager.NameNotFoundException();
            }
            playerView.initialize(bundle.getString(apiKeyMetaDataName), this);
        } catch (PackageManager.NameNotFoundException e) {
            PdfLog.e("PSPDFKit", "YouTube API key not found in AndroidManifest.");
            finish();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
            YouTubeInitializationResult errorReason) {
        // Only a toast; the activity stays open.
        Toast.makeText(getApplicationContext(), "YouTubeAPI Initialization Failed.",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInitializationSuccess(final YouTubePlayer.Provider provider,
            @NonNull final YouTubePlayer player,
            boolean wasRestored) {
        // Hide the progress bar.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // When wasRestored is true the player has restored its own state, so loading again would
        // restart the video.
        if (!wasRestored) {
            playbackInfo = mediaUri.getPlaybackInfo();
            // The video id is the "v" query parameter, so for ".../watch?v=abc" it is "abc".
            final String videoId = mediaUri.getUri().getQueryParameter("v");
            if (playbackInfo.autoPlay) {
                // loadVideo starts playing; cueVideo below only prepares the video. The player
                // takes a start time in milliseconds, so startTime is scaled by 1000, for example
                // 12 becomes 12000.
                player.loadVideo(videoId, playbackInfo.startTime * 1000);
            } else {
                player.cueVideo(videoId, playbackInfo.startTime * 1000);
            }
        }
    }
}
