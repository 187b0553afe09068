/*
 * Shows a message from an intent extra at the end of the change-PIN workflow. The on-screen back
 * button and system back both report Success or PinLocked to the change-PIN callback, chosen by a
 * boolean extra, and then finish the workflow.
 */
package com.mideria.dialog;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mideria.ChangePinCallback;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm_framework.R;

public class BasicMessageActivity extends BaseActivity implements View.OnClickListener {
    public static final String extra_message_text = "com.mideria.dialog.BasicMessageActivity.extra_message_text";

    /**
     * Private key, so only code inside this class can name it; when the extra is absent, success
     * stays false.
     */
    private static final String extra_is_success =  "com.mideria.dialog.BasicMessageActivity.extra_is_success";

    private boolean success;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_basic_message);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.backToMenuBtn);
        backButton.setOnClickListener(this);
        String message = getIntent().getStringExtra(extra_message_text);
        // Without the extra, the header keeps the layout's own text.
        if (message != null) {

            TextView headerText = (TextView) findViewById(R.id.headerText);
            headerText.setText(message);
        }

        success = getIntent().getBooleanExtra(extra_is_success, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backToMenuBtn) {
            sendResultAndFinish();
        }
    }

    /**
     * Both exits share this path, so the same status is sent whichever way the user leaves; false
     * maps to PinLocked.
     */
    private void sendResultAndFinish(){
        sendChangePinResponse( success ? ChangePinCallback.ResponseStatus.Success : ChangePinCallback.ResponseStatus.PinLocked );
        finishWorkflow();
    }

    @Override
    public void onBackPressed() {
        sendResultAndFinish();
    }
}
