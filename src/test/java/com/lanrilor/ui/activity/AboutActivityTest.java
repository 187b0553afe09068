package com.lanrilor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import androidx.preference.PreferenceFragmentCompat;

import com.lanrilor.app.SdkStartRule;
import com.lanrilor.core.R;
import com.lanrilor.ui.fragments.legal.PrivacyPolicyFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * About, opened by the app with its legal links, shows the about entries; its legal entry opens the
 * Legal screen with its three pages.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule public final SdkStartRule sdk = new SdkStartRule();

    @Test
    public void legalEntryOpensTheLegalPages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)
                .putExtra("privacy_policy_url", "https://example.test/privacy")
                .putExtra("open_source_url", "https://example.test/oss")
                .putExtra("open_source_file_name", "licenses.html");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) about.getSupportFragmentManager().findFragmentById(R.id.fragment_about);
        fragment.getPreferenceScreen().findPreference("key_legal").performClick();
        Intent legal = shadowOf(about).getNextStartedActivity();
        while (legal != null && !LegalActivity.class.getName().equals(legal.getComponent().getClassName())) {
            legal = shadowOf(about).getNextStartedActivity();
        }
        assertNotNull(legal);

        LegalActivity legalActivity = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        ListAdapter headers = legalActivity.getListView().getAdapter();
        assertEquals(3, headers.getCount());
        assertEquals(PrivacyPolicyFragment.class.getName(), ((PreferenceActivity.Header) headers.getItem(2)).fragment);
    }
}
