/*
 * Inflates a fixed notices layout with no other content logic, and on each resume sets the action
 * bar title, but only when the host preference activity shows a single pane.
 */
package com.lanrilor.ui.fragments.legal;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.lanrilor.core.R;
import com.lanrilor.login.SDKBasePreferenceActivity;

/**
 * Fragment used for displaying Intellectual Property Notices
 */
public class IntellectualPropertyNoticesFragment extends PreferenceFragment
{

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Fragment overrides
    // //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false for attachToRoot leaves attaching the view to the fragment framework,
        // which adds the returned view to the container itself.
        return inflater.inflate(R.layout.awsdk_fragment_intellectual_property_notice, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The host activity must be both a PreferenceActivity and an SDKBasePreferenceActivity, or
        // either cast throws ClassCastException; in a multi-pane layout the title is left
        // unchanged.
        if(!((PreferenceActivity)getActivity()).onIsMultiPane())
        {
            ActionBar actionBar = ((SDKBasePreferenceActivity)getActivity()).getSupportActionBar();

            if(actionBar != null)
            {
                actionBar.setTitle(R.string.awsdk_title_fragment_intellectual_property_notices);
            }
        }
    }      
}
