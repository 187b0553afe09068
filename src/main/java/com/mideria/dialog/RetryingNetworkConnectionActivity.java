package com.mideria.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm_framework.R;

/**
 * Shown while the engine retries an unreachable server; tells the host once it is visible, and
 * the user can cancel the workflow. The processing screen replaces it when the retries end.
 */
public class RetryingNetworkConnectionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrying_network_connection);
        TextView header = (TextView) findViewById(R.id.headerText);
        header.setText(TranslateHelper.translateWithDefault(getHostThread(), "2000022", R.string.attemptingToConnect));
        findViewById(R.id.cancelBtn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("RetryingNetworkConnectionBecameVisibleNotification"));
    }

    @Override
    public void onBackPressed() {
        cancelFromBack("891204", true);
    }

    @Override
    public void onClick(View view) {
        cancelFromButton("891204", true);
    }
}
