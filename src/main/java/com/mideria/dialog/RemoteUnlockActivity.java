package com.mideria.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.mcm.BaseActivity;
import com.mideria.mcm_framework.R;

/**
 * Remote PIN unlock: shows the card's serial number and the unlock challenge for the user to read
 * to the help desk, and hands the unlock response the user enters back to the waiting host.
 */
public class RemoteUnlockActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_unlock);
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.headerText)).setText(extras.getString("workflowTitle"));
        ((TextView) findViewById(R.id.serialNumberText)).setText(extras.getString("serialNumber"));
        ((TextView) findViewById(R.id.challengeText)).setText(extras.getString("unlockChallenge"));
        ((TextView) findViewById(R.id.subHeadingText)).setText(extras.getString("lastError"));
        findViewById(R.id.submitButton).setOnClickListener(this);
        findViewById(R.id.backToMenuBtn).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        cancelFromBack("891204", true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.submitButton) {
            String response = ((EditText) findViewById(R.id.answerText)).getText().toString();
            getHostThread().getWorkflowState().setAnswer(response);
            notifyInputReady();
        } else {
            cancelFromButton("891204", true);
        }
    }
}
