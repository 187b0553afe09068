/*
 * Shows the EULA and returns RESULT_OK once acceptance has gone through. When the intent carries
 * EXTRA_EULA_TEXT, its value is loaded as a URL and no accept or decline buttons are set up.
 * Otherwise the screen either builds the accept view, with HTML from AppSessionStarter, or sends
 * the user back to the splash screen. Accepting logs the choice and starts AppSessionStarter,
 * which answers through onResult or onError. Declining logs the refusal and finishes.
 */
package com.lanrilor.login.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.lanrilor.core.R;
import com.lanrilor.log.eventreporting.Category;
import com.lanrilor.log.eventreporting.EventType;
import com.lanrilor.log.eventreporting.LogEvent;
import com.lanrilor.login.LoginDialogs;
import com.lanrilor.login.branding.BrandingController;
import com.lanrilor.login.session.SessionManager;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.SdkContextOperations;
import com.lanrilor.sdk.context.awsdkcontext.login.AppSessionStarter;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.AuditLog;

/**
 * EULA screen. Shows the EULA text and lets the user accept or decline it.
 */
public class SDKEulaActivity extends SDKSplashBaseActivity implements SdkContextOperations.ResultCallback, View.OnClickListener {
    public static final String EXTRA_EULA_TEXT = "com.lanrilor.contentlocker.ui.EulaActivity.text";
    public static final String EXTRA_EULA_ID = "com.lanrilor.contentlocker.ui.EulaActivity.id";
    private AWNextActionView actionView;
    private WebView webView;
    private AppSessionStarter eulaPresenter;

    /**
     * Writes an information audit event in the EULA category, with action EULAAccepted or
     * EULARefused.
     */
    private void logEulaResponse(boolean accepted) {
        AuditLog.log(LogEvent.builder()
                .eventType(EventType.Information)
                .category(Category.EULA)
                .action(accepted ? "EULAAccepted" : "EULARefused").build());
    }

    private void handleEulaState() {
        // When not active, the splash screen is launched and this screen closes without showing
        // the EULA.
        if (this.isSdkActive()) {
            this.setupEulaView();
        } else {
            SessionManager.launchSplash(this.getApplicationContext());
            this.finish();
        }
    }

    private void setupEulaView() {
        this.actionView = (AWNextActionView)this.findViewById(R.id.awsdk_action_view);
        this.actionView.setAction(this.getString(R.string.awsdk_accept));
        this.actionView.setSecondaryAction(this.getString(R.string.awsdk_eula_decline));
        this.actionView.setOnClickListener(this);
        this.actionView.setOnClickListenerSecondaryAction(this);
        this.actionView.setVisibility(View.VISIBLE);
        this.eulaPresenter = new AppSessionStarter(this);
        // The HTML comes from getSessionId; an empty value loads the text "noData" instead.
        String eulaText = this.eulaPresenter.getSessionId();
        this.webView.setBackgroundColor(ContextCompat.getColor(this, R.color.eula_webview_background));
        String mimeType = "text/html";
        String encoding = "utf-8";
        if (!TextUtils.isEmpty(eulaText)) {
            // Loaded as UTF-8 HTML with null base and history URLs.
            this.webView.loadDataWithBaseURL((String)null, eulaText, mimeType, encoding, (String)null);
        } else {
            this.webView.loadDataWithBaseURL((String)null, "noData", mimeType, encoding, (String)null);
        }
    }

    private boolean hasEulaText() {
        // True only for a non-empty extra. It decides both how onCreate loads content and how back
        // is handled.
        return this.getIntent() != null && !TextUtils.isEmpty(this.getIntent().getStringExtra(EXTRA_EULA_TEXT));
    }

    private void showErrorMessage(String message) {
        if (isResumed) {
            LoginDialogs.showLoginError(message, false, this);
        }
    }

    private void configureActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private boolean loadEulaUrlIfPresent() {
        if (this.hasEulaText()) {
            this.webView.setWebViewClient(new WebViewClient());
            // The extra is used as a URL; a plain WebViewClient keeps link navigation inside this
            // WebView.
            this.webView.loadUrl(this.getIntent().getStringExtra(EXTRA_EULA_TEXT));
            return true;
        } else {
            return false;
        }
    }

    private void postErrorMessage(final String errorMessage) {
        // Shows the dialog on the UI thread, whichever thread delivers onError.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorMessage(errorMessage);
            }
        });
    }

    private void acceptEula() {
        // actionView is set in setupEulaView, the only place its click listeners are attached, so
        // this runs only after that setup.
        this.actionView.showProgress(true);
        this.eulaPresenter.start();
    }

    @Override
    public void onBrandingReady(BrandingController brandingController) {
        brandingController.applyToNextAction(actionView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.awsdk_activity_eula);
        this.configureActionBar();
        this.webView = (WebView)this.findViewById(R.id.awsdk_eulatext);
        // The URL path skips setupEulaView, so the accept and decline actions are never set up.
        if (!this.loadEulaUrlIfPresent()) {
            this.handleEulaState();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts like back.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.awsdk_action_text) {
            this.logEulaResponse(true);
            this.acceptEula();
        } else if (view.getId() == R.id.awsdk_action_secondary_text) {
            this.logEulaResponse(false);
            this.finish();
        }

    }

    @Override
    public void onError(LanriLorSDKException e) {
        this.actionView.showProgress(false);
        int errorMessage = R.string.awsdk_accept_eula_message_fail;
        // The no-network case has no break and falls through to default, posting its own message.
        // Every other status posts the generic accept-failure text.
        switch (e.getStatusCode()) {
            case SDK_CONTEXT_NO_NETWORK:
                errorMessage = R.string.awsdk_no_internet_connection_message;
            default:
                this.postErrorMessage(this.getString(errorMessage));
        }
    }

    @Override
    public void onResult(int requestCode, Object data) {
        // Stops progress and hides the action view before returning RESULT_OK with an empty
        // intent.
        this.actionView.showProgress(false);
        this.actionView.setVisibility(View.INVISIBLE);
        this.setResult(RESULT_OK, new Intent());
        this.finish();
    }

    @Override
    public int getSplashTheme() {
        return R.style.SimplifiedEnrollmentLoginTheme_EULA;
    }

    @Override
    public void onBackPressed() {
        // With URL content, back works normally. Without it, the task goes to the background
        // instead of closing the EULA.
        if (this.hasEulaText()) {
            super.onBackPressed();
        } else {
            this.moveTaskToBack(true);
        }
    }
}
