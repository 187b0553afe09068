/*
 * Shows the about preference screen. super.onCreate builds the screen through onCreatePreferences
 * from the about XML, so the findPreference lookups that follow can find their keys. The version
 * row's summary comes from the package's versionName, and clicking the legal row opens
 * LegalActivity.
 */
package app.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanrilor.core.R;
import com.lanrilor.ui.activity.LegalActivity;
import com.lanrilor.util.LanriLorLog;

public class AboutFragment extends PreferenceFragmentCompat {
    private static final String TAG = AboutFragment.class.getSimpleName();

    /**
     * Click handler for the legal row; returning true tells the preference framework the click was
     * handled.
     */
    private boolean openLegal(Preference preference) {
        startActivity(new Intent(getActivity(), LegalActivity.class));
        return true;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.awsdk_preferences_about);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must exist in the about preferences XML; otherwise setSummary below throws on null.
        Preference versionNumPref = findPreference("key_app_version");
        String versionNum;
        try {
            versionNum = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LanriLorLog.error(TAG, "Unable to retrieve version.", e);
            // A "-" summary is shown when the package lookup fails, so the version row still gets
            // a value.
            versionNum = "-";
        }

        versionNumPref.setSummary(versionNum);
        findPreference("key_legal").setOnPreferenceClickListener(this::openLegal);
    }
}
