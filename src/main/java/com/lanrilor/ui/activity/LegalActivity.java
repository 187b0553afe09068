package com.lanrilor.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lanrilor.core.R;
import com.lanrilor.login.SDKBasePreferenceActivity;
import com.lanrilor.ui.fragments.legal.IntellectualPropertyNoticesFragment;
import com.lanrilor.ui.fragments.legal.OpenSourceLicenseFragmentNew;
import com.lanrilor.ui.fragments.legal.PrivacyPolicyFragment;

import java.util.List;

/**
 * This activity hosts
 * {@link IntellectualPropertyNoticesFragment},
 * {@link OpenSourceLicenseFragmentNew}
 * and
 * {@link PrivacyPolicyFragment}
 * these fragments displays Intellectual Property Notices, Open Source Licence and Privacy Policy respectively
 * this activity is responsible for transition between these fragments.
 */
public class LegalActivity extends SDKBasePreferenceActivity  {

    private Toolbar toolbar;
    /**
     * Determines whether the fragment installed as the preference panel is valid.
     * <p/>
     * <p>Only {@link PrivacyPolicyFragment}, {@link OpenSourceLicenseFragmentNew}
     * and {@link IntellectualPropertyNoticesFragment} are allowed to be installed.
     *
     * @param fragmentName the class name of the fragment about to be installed into this activity
     * @return true if the fragment is valid, false otherwise
     */

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these three fragment classes may be loaded as panels; any other name, including
        // null, is refused.
        return PrivacyPolicyFragment.class.getName().equals(fragmentName)||
                OpenSourceLicenseFragmentNew.class.getName().equals(fragmentName)||
                IntellectualPropertyNoticesFragment.class.getName().equals(fragmentName);
    }

    /**
     * Populates the given list with the legal headers loaded from resources.
     *
     * @param target The list in which to place the headers.
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        this.loadHeadersFromResource(R.xml.awsdk_preference_headers_legal, target);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle, @Nullable PersistableBundle persistableBundle) {
        super.onCreate(bundle, persistableBundle);
    }

    // Replaces the default title with a toolbar that is used as the action bar
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate's post create must run before the toolbar is set as the support action bar
        // below.
        getDelegate().onPostCreate(savedInstanceState);
        super.onPostCreate(savedInstanceState);
        // The built-in title view is removed so it does not show alongside the toolbar.
        View mTitleView = findViewById(android.R.id.title);
        if (mTitleView != null)
        {
            ((ViewManager)mTitleView.getParent()).removeView(mTitleView);
        }

        // Climbs three parents from the list to reach the root layout; a layout change that alters
        // this depth or parent type breaks the cast.
        ViewGroup mRootViewGroup = (LinearLayout)(findViewById(android.R.id.list)).getParent().getParent().getParent();
        toolbar = (Toolbar)LayoutInflater.from(this).inflate(R.layout.awsdk_matd_toolbar, mRootViewGroup, false);
        toolbar.setTitle(R.string.awsdk_title_activity_legal);
        // Index 0 puts the toolbar above the header list.
        mRootViewGroup.addView(toolbar, 0);
        setSupportActionBar(toolbar);

        // Tint the back button on Lollipop and later
        Drawable backButtonDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.awsdk_back_arrow_toolbar);
        // Drawable.setTint exists only from Lollipop, so older versions keep the untinted arrow.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            backButtonDrawable.setTint(getResources().getColor(R.color.textPrimary));
        }

        getSupportActionBar().setHomeAsUpIndicator(backButtonDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }
}
