/*
 * Shows open source license text in a WebView, taken either from a remote URL or from a text file
 * in the app's assets. onCreateView inflates the layout, keeps the WebView and reads the
 * "open_source_url" and "open_source_file_name" arguments into fields. onActivityCreated then
 * calls loadContent, which relies on both of those having been set first. A non-empty URL is
 * loaded directly. Otherwise the asset file is read, escaped and wrapped by wrapHtml, and loaded
 * as an HTML string. The preference hierarchy is left empty.
 */
package app.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceFragmentCompat;

import com.lanrilor.core.R;
import com.lanrilor.util.LanriLorLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fragment that displays the terms of Open Source Licenses
 */
public class OpenSourceLicenseFragment extends PreferenceFragmentCompat {
    /**
     * Asset loaded when the file name argument is missing or empty.
     */
    private static final String LICENSE_FILE_NAME = "open_source_licenses.txt";

    private String url;
    private String fileName;
    private WebView webView;

    /**
     * pre-line keeps the file's line breaks while collapsing runs of spaces. The text is HTML
     * escaped before insertion, so markup inside the file is shown as plain text.
     */
    private String wrapHtml(String fileContent) {
        String STYLE = "<html><head><style> body { font-family: sans-serif; }</style></head>"
                + "<body><p style=\"white-space: pre-line;text-align: justify\">";
        String BODY_END_TAG = "</p></body></html>";

        return STYLE + TextUtils.htmlEncode(fileContent) + BODY_END_TAG;
    }

    /**
     * Opens the given file from the assets folder and wraps its text in an html page.
     *
     * @return the html page, or an empty string if the file can't be read.
     */
    private String readLicenseText(String fileName) {
        String fileContent = "";
        try {
            InputStream inputStream = getActivity().getAssets().open(fileName);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int tempInt;
            // Copies one byte at a time until read returns -1 at end of stream, so the buffer ends
            // up holding the whole file.
            while ((tempInt = inputStream.read()) != -1) {
                byteArrayOutputStream.write(tempInt);
            }
            inputStream.close();
            // toString decodes the bytes with the platform default charset.
            fileContent = wrapHtml(byteArrayOutputStream.toString());
            return fileContent;
        } catch (IOException exception) {
            // Only the message is logged, so a missing asset produces a blank page.
            LanriLorLog.error("Exception while Fetching OpenSourceLicense String", exception.getMessage());
        }
        return fileContent;
    }

    /**
     * Stores the default in the field, so later calls skip the check; a name such as " a.txt "
     * resolves to "a.txt".
     */
    private String getFileName() {
        if (TextUtils.isEmpty(fileName)) {
            fileName = LICENSE_FILE_NAME;
        }
        return fileName.trim();
    }

    private boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    private void loadContent() {
        // The URL takes precedence, so when both arguments are given the file name is ignored.
        if (hasUrl()) {
            loadUrl();
        } else {
            String fileName = getFileName();
            webView.loadDataWithBaseURL(null, readLicenseText(fileName), "text/html", "utf-8", null);
        }
    }

    private void loadUrl() {
        String trimmedUrl = url.trim();
        webView.loadUrl(trimmedUrl);
    }

    /**
     * A null bundle leaves both fields null, which selects the default asset file.
     */
    private void readArguments(Bundle arguments) {
        if (arguments == null) {
            return;
        }

        url = arguments.getString("open_source_url");
        fileName = arguments.getString("open_source_file_name");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so webView and the arguments are already set when content is
        // loaded.
        loadContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.awsdk_fragment_open_source_license, container, false);
        webView = (WebView) content.findViewById(R.id.awsdk_web_view_open_source_text);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Loading each clicked link here and returning true keeps navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        Bundle bundle = getArguments();
        readArguments(bundle);
        return content;
    }
}
