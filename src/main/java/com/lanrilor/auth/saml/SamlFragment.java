package com.lanrilor.auth.saml;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanrilor.core.R;
import com.lanrilor.crypto.keyderivation.SecureBuffers;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.ui.view.ChangePasscodeView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.LoginSettingsAccessor;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

import androidx.core.view.ViewCompat;

/**
 * Hosts the SAML login page in a WebView and, once the identity provider redirects to the enroll
 * URI, starts the SDK login chain with the returned token.
 */
public class SamlFragment extends Fragment implements SdkContextOperations.ResultCallback {

    private static final String ARG_URL = "param1";
    private ChangePasscodeView listener;
    private ProgressBar progressBar;
    private WebView webView;
    private String url;
    private final String logPrefix = "Login: Saml Fragment: ";

    public SamlFragment() {

    }

    /**
     * Callbacks can arrive after detach; checking both avoids touching a null activity or the
     * listener.
     */
    private boolean isAttached() {
        return getActivity() != null && isAdded();
    }

    /**
     * Clears cookies before every load so a retry cannot reuse a previous identity provider
     * session.
     */
    private void loadAuthPage() {
        if (!TextUtils.isEmpty(url)) {
            webView.stopLoading();
            clearCookies(getActivity());
            webView.loadUrl(url);
        }
    }

    public static SamlFragment newInstance(String url) {
        SamlFragment fragment = new SamlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    private void showError(final String error) {
        listener.showMessage(error);
        // Reload on the UI thread because onError may be called from a background thread and
        // WebView must be used on its own thread.
        getActivity().runOnUiThread(()-> loadAuthPage());
    }

    private class SamlWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, @androidx.annotation.NonNull final HttpAuthHandler handler, final String host, final String realm) {
            // Builds a modal dialog for HTTP auth challenges; setCancelable(false) means the
            // handler is always answered by OK or Cancel.
            LayoutInflater inflater = (getActivity()).getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.saml_auth_dialog, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setTitle(getString(R.string.awsdk_enter_credentials_heading))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.awsdk_ok), (dialog, id) -> {
                        EditText username = (EditText)dialogView.findViewById(R.id.username);
                        EditText password = (EditText)dialogView.findViewById(R.id.password);
                        // Passes the entered text as typed; empty fields are sent as empty
                        // strings.
                        handler.proceed(username.getText().toString(), password.getText().toString());
                        dialog.dismiss();
                    })
                    .setNegativeButton(getString(R.string.awsdk_cancel), (dialog, id) -> {
                        dialog.dismiss();
                        handler.cancel();
                    });
            dialogBuilder.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The enroll URI never loads; returning true stops navigation and the token is taken
            // from the URL.
            if (url.startsWith(LoginTypeCheckMessage.ENROLL_URI_PREFIX)) {
                handleEnrollUri(url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }

        }
    }

    private void configureWebView() {
        webView.setWebViewClient(new SamlWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Stops the WebView keeping form entries or passwords typed on the login page.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });
    }

    private void clearCookies(Context context)
    {
        // API 22 and later clear cookies directly; older versions need CookieSyncManager to push
        // the change to storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

    }

    // The SAML flow ends at the enroll URI; its token query parameter starts the login chain
    private void handleEnrollUri(String url) {
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter("token");
        // A missing token parameter gives null chars instead of throwing; the login chain then
        // gets empty credentials.
        char[] tokenChars = token == null ? null :
                SecureBuffers.registerChars(token.toCharArray(), Integer.valueOf(101));
        // Empty user name with the token in the secret slot of the credentials.
        Credentials credentials = new Credentials("", tokenChars);
        SdkContextOperations.ConsoleConfig settings = new SdkContextOperations.ConsoleConfig(credentials, 3);
        new LoginSettingsAccessor(this).startLoginChain(settings);
    }

    @Override
    public void onError(LanriLorSDKException e) {
        if(isAttached()) {
            // An unknown-format failure clears app state rather than showing an error and
            // reloading the page.
            if(e.getStatusCode() == SDKStatusCode.SDK_INITIALIZE_FAILED_UNKNOWN_FORMAT) {
                listener.onSessionCleared(ClearReasonCode.APP_INITIALIZATION_FAILED);
            } else {
                showError(getString(R.string.awsdk_unexpected_lanrilor_exception, String.valueOf(e.getStatusCode().getCode())));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ChangePasscodeView, or this cast throws on attach.
        listener = (ChangePasscodeView) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes so the pending login chain keeps its callback
        // target.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saml_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read each time the view is created, so a recreated view reloads the same start URL.
        url = getArguments().getString(ARG_URL);
        progressBar = (ProgressBar)view.findViewById(R.id.page_load_progress);
        webView = (WebView)view.findViewById(R.id.saml_webview);
        ViewCompat.setImportantForAutofill(webView, View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        configureWebView();
        loadAuthPage();
    }

    @Override
    public void onResult(int code, Object data) {
        listener.onAuthenticationSuccess();
    }
}
