package com.lanrilor.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanrilor.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The open-source licences page shows the bundled licence list when no URL is given.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSourceLicenseActivityTest {

    @Test
    public void showsTheBundledLicenceList() {
        OpenSourceLicenseActivity activity = Robolectric.buildActivity(OpenSourceLicenseActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.awsdk_web_view_open_source_text);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertTrue(page.data.contains("Apache License 2.0"));
    }
}
