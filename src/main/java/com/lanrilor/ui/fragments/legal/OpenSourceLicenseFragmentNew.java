package com.lanrilor.ui.fragments.legal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.lanrilor.core.R;
import com.lanrilor.login.SDKBasePreferenceActivity;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.LanriLorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows open source licenses either from a configured URL or from an asset text file, with the URL
 * taking priority.
 */
public class OpenSourceLicenseFragmentNew extends PreferenceFragment {

    private static final String defaultFileName = "open_source_licenses.txt";
    private WebView webView;
    private String fileName;
    private String url;

    /**
     * Wraps content in HTML
     *
     * @param text the content of the text
     * @return the wrapped text
     */
    private String wrapInHtml(String text) {
        // The text is HTML escaped and placed inside a paragraph with pre-line white space so its
        // line breaks survive HTML rendering and markup inside it is shown as plain text.
        StringBuilder output = new StringBuilder();
        output.append("<html>");
        output.append("<head>");
        output.append("<style> body { font-family: sans-serif; }</style>");
        output.append("</head>");
        output.append("<body>");
        output.append("<p style=\"white-space: pre-line;")
            .append("text-align: justify\">")
            .append(TextUtils.htmlEncode(text))
            .append("</p>");

        output.append("</body>");
        output.append("</html>");

        return output.toString();
    }

    /**
     * Reads the text file with the given filename from assets
     *
     * @param fileName the name of the asset file
     * @return the text wrapped in HTML, or an empty string if the asset could not be read
     */
    private String readAsset(String fileName) {
        // Stays empty if the asset cannot be opened or read, so the web view then shows a blank
        // page.
        String text = "";
        try {
            InputStream is = getActivity().getAssets().open(fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int nextChar;
            // Reads one byte at a time and decodes the whole buffer afterwards with the platform
            // default charset.
            while ((nextChar = is.read()) != -1) {
                baos.write(nextChar);
            }
            is.close();
            text = baos.toString();
            // Only text that was read successfully is wrapped; the failure path returns the bare
            // empty string.
            return wrapInHtml(text);
        } catch (IOException e) {
            LanriLorLog.error(
                "Exception while Fetching OpenSourceLicense String",
                e.getMessage()
            );
        }
        return text;
    }

    /**
     * Returns the filename or the default if none is provided
     *
     * @return the trimmed asset file name
     */
    private String getAssetFileName() {
        // Both null and an empty preference value fall back to the default asset name, and the
        // field keeps that default afterwards.
        if(TextUtils.isEmpty(fileName)){
            fileName = defaultFileName;
        }
        return fileName.trim();
    }

    /**
     * Loads the preferences in to memory
     */
    private void loadPreferences() {
        SharedPreferences sdkPreferences = SDKContextHolder.getInstance().getConsolePreferences();
        // An empty string default means a missing preference is treated the same as no URL.
        url = sdkPreferences.getString("open_source_url", "");
        fileName = sdkPreferences.getString("open_source_file_name", "");
    }

    /**
     * Indicates whether or not a url has been provided
     *
     * @return true if a url is set
     */
    private boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * Loads the content into the webview
     */
    private void loadContent() {
        if (hasUrl()) {
            loadUrl();
        } else {
            String filename = getAssetFileName();
            String data = readAsset(filename);
            // A null base URL loads the HTML without an origin.
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
    }

    /**
     * Loads the Url
     */
    private void loadUrl() {
        // Surrounding white space in the stored value is removed before loading.
        webView.loadUrl(url.trim());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, which has already set up the web view and loaded the
        // preferences that loadContent depends on.
        loadContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.awsdk_fragment_open_source_license_new, container, false);
        webView = (WebView)fragmentView.findViewById(R.id.open_source_license_webview);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Returning true after loading the link in the same view keeps navigation inside this web
        // view instead of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Must run before onActivityCreated, because loadContent reads the url and fileName it
        // sets.
        loadPreferences();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set only in single-pane mode, where this fragment replaces the header list.
        if(!((PreferenceActivity)getActivity()).onIsMultiPane())
        {
            ActionBar actionBar = ((SDKBasePreferenceActivity)getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(R.string.awsdk_title_fragment_open_source_license);
            }
        }
    }
}
