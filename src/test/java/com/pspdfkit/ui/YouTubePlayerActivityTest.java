package com.pspdfkit.ui;

import static org.junit.Assert.assertNotNull;

import com.pspdfkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {

    @Test
    public void startingTheActivityShowsThePlayer() {
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class).create().get();

        assertNotNull(activity.findViewById(R.id.pspdf__youtube_player));
    }
}
