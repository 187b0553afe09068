/*
 * Shows the privacy policy page in a WebView. onCreateView builds the view and reads the policy
 * address from the console preferences into the url field; onActivityCreated, which the framework
 * calls after onCreateView, then loads that address. Links followed inside the page stay in the
 * same WebView, and the action bar title is set on resume only in single-pane mode.
 */
package com.lanrilor.ui.fragments.legal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.lanrilor.core.R;
import com.lanrilor.login.SDKBasePreferenceActivity;
import com.lanrilor.sdk.context.SDKContextHolder;

public class PrivacyPolicyFragment extends PreferenceFragment {

    private WebView webView;
    private String url;

    /**
     * Reads the privacy policy url from preferences
     *
     * @return the privacy policy url
     */
    private String fetchPolicyUrl() {
        SharedPreferences sdkPreferences = SDKContextHolder.getInstance().getConsolePreferences();
        // An absent key yields the empty string rather than null.
        return sdkPreferences.getString("privacy_policy_url", "");
    }

    /**
     * Loads the given url in this fragment
     */
    private void loadPolicyUrl() {
        // Surrounding whitespace in the stored value is removed before loading, so a value saved
        // with a trailing space or newline still loads.
        webView.loadUrl(url.trim());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadPolicyUrl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.awsdk_fragment_privacy_policy, container, false);
        webView = (WebView)fragmentView.findViewById(R.id.privacy_policy_webview);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true after loading the link in this same view keeps navigation inside
                // the WebView instead of handing the link to another app.
                return true;
            }
        });

        // This must happen here, before onActivityCreated reads url in loadPolicyUrl.
        url = fetchPolicyUrl();
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!((PreferenceActivity)getActivity()).onIsMultiPane())
        {
            ActionBar actionBar = ((SDKBasePreferenceActivity)getActivity()).getSupportActionBar();

            if(actionBar != null)
            {
                actionBar.setTitle(R.string.awsdk_title_fragment_privacy_policy);
            }
        }
    }
}
