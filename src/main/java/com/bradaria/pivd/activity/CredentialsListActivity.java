package com.bradaria.pivd.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradaria.credentialsframework.certificate.Credentials;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.R;
import com.bradaria.pivd.fragment.CertificateDetailFragment;
import com.bradaria.pivd.fragment.CredentialsListFragment;
import com.bradaria.pivd.fragment.SingleFragmentActivity;

/**
 * The main screen: the stored credentials, a picked credential's certificate details, and the
 * settings menu. A PDF shared with the app goes on to the PDF screen for signing; after an
 * activation that asks for it ("send_credentials"), the agent is asked to fetch the credentials.
 */
public class CredentialsListActivity extends SingleFragmentActivity implements CredentialsListFragment.CredentialSelectionListener {

    public static final String EXTRA_SEND_CREDENTIALS = "send_credentials";

    @Override
    protected Fragment createFragment() {
        return CredentialsListFragment.newInstance();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_SEND_CREDENTIALS, false)) {
            CredentialsHelper.requestPivdFetch();
        }
        if (Intent.ACTION_SEND.equals(intent.getAction()) && "application/pdf".equalsIgnoreCase(intent.getType())) {
            Uri document = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (document == null) {
                document = intent.getData();
            }
            if (document != null) {
                startActivity(new Intent(this, PdfViewActivity.class).putExtra(Intent.EXTRA_STREAM, document));
            }
        }
    }

    @Override
    public void onCredentialSelected(Credentials credentials) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, CertificateDetailFragment.newInstance(credentials))
                .addToBackStack(null)
                .commit();
    }
}
