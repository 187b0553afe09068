/*
 * Shows a completion screen whose header caption and follow-up action come from the launching
 * intent's extras. onCreate sets at most one completion flag from the WorkflowType extra and
 * either wires the back-to-menu button or, when the host is not ready, hides it and starts a
 * three-second timer. The back key, the button and the timer all end in exitFlow, which reads
 * those flags to decide where control goes next.
 */
package com.mideria.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.ChangePinCallback;
import com.mideria.EnableFingerprintResponseCallback;
import com.mideria.UnlockResponseCallback;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowControlActivity;
import com.mideria.mcm_framework.R;

import java.io.Serializable;

public class CompleteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Only one of these flags is set per launch; if WorkflowType matches none of them, all stay
     * false.
     */
    private boolean provisionDone;
    private boolean renewalDone;
    private boolean changePinDone;
    private boolean pinUnlockDone;
    private boolean fingerprintEnableDone;

    private CountDownTimer autoReturnTimer = null;

    /**
     * Can be reached from the back key, the button or the timer, so the timer is cancelled first
     * to stop it from running this exit a second time after a manual exit.
     */
    private void exitFlow(){
        if (autoReturnTimer != null)
        {
            autoReturnTimer.cancel();
        }

        // Provisioning and renewal return to WorkflowControlActivity; CLEAR_TOP with SINGLE_TOP
        // reuses its existing instance and removes the activities stacked above it.
        if( provisionDone || renewalDone ){
            final Intent workflowIntent = new Intent(this, WorkflowControlActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Each extra is forwarded only when present, so a missing extra is not added to the
            // new intent.
            Serializable wifiPrivateKey = getIntent().getSerializableExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY");
            if( wifiPrivateKey != null ){
                workflowIntent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY", wifiPrivateKey);
            }

            Serializable wifiCertificate = getIntent().getSerializableExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE");
            if( wifiCertificate != null ){
                workflowIntent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE", wifiCertificate);
            }

            workflowIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 4);
            startActivity( workflowIntent );
        }
        else if (pinUnlockDone)
        {
            sendUnlockResponse(UnlockResponseCallback.ResponseStatus.Success);
            finishWorkflow();
        }
        else if( changePinDone ){
            // A missing IsSuccess extra counts as false, so the PIN-change response is reported as
            // PinLocked.
            boolean success = getIntent().getBooleanExtra("IsSuccess", false );
            sendChangePinResponse( success ? ChangePinCallback.ResponseStatus.Success : ChangePinCallback.ResponseStatus.PinLocked );
            finishWorkflow();
        }
        else if( fingerprintEnableDone ){
            sendEnableFingerprintResponse(EnableFingerprintResponseCallback.ResponseStatus.FingerprintEnabled);
            finishWorkflow();
        }
        else{
            // No recognised workflow type, so the screen simply closes without sending any
            // response.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        exitFlow();
    }

    @Override
    public void onClick(View v){
        final int id = v.getId();

        // Only the back-to-menu button is registered with this listener, so other ids are ignored.
        if( id == R.id.backToMenuBtn){
            exitFlow();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_complete );

        this.getActionBar().hide();

        // Requires the intent to carry extras, because getString is called on this bundle without
        // a null check.
        Bundle extras = getIntent().getExtras();
        String captionText = extras.getString("CaptionText");

        TextView headerText = (TextView) findViewById( R.id.headerText );
        headerText.setText(captionText);

        TextView subHeaderText = (TextView) findViewById( R.id.subHeaderText );
        subHeaderText.setText("");

        // Reset every flag before matching the workflow type.
        provisionDone = false;
        renewalDone = false;
        changePinDone = false;
        pinUnlockDone = false;
        fingerprintEnableDone = false;

        // Defaulting to an empty string keeps equals safe when the extra is absent, and that case
        // then matches no branch.
        String workflowType = extras.getString("WorkflowType", "");
        if( workflowType.equals("WorkflowTypeProvisionDone")){
            provisionDone = true;
        }
        else if( workflowType.equals("WorkflowTypeRenewalDone") ){
            renewalDone = true;
        }
        else if( workflowType.equals("WorkflowTypeChangePin") ){
            changePinDone = true;
        }
        else if( workflowType.equals("WorkflowTypePinUnlockDone") ){
            pinUnlockDone=true;
        }
        else if (workflowType.equals("WorkflowTypeEnableFingerprint")) {
            fingerprintEnableDone = true;
        }

        // Host readiness chooses the exit path: a clickable back button when ready, otherwise a
        // hidden button and an automatic exit.
        boolean isHostReady = HostThreadWrapper.getInstance().isHostReady();
        ImageButton backButton = (ImageButton) findViewById( R.id.backToMenuBtn );
        if( isHostReady )
        {
            backButton.setOnClickListener( this );
        }
        else
        {
            // remove the go back button
            backButton.setVisibility(ImageButton.GONE);
        }


        // without a back button, leave the screen automatically
        if( !isHostReady )
        {
            // Using 3000 ms for both the total time and the tick interval means onFinish fires
            // once after 3 seconds, and onTick has nothing to do.
            autoReturnTimer = new CountDownTimer(3000, 3000) {
                // returns automatically after 3 seconds
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                    @Override
                    public void onFinish() {
                        exitFlow();
                    }
                };

                autoReturnTimer.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancel the pending timer so onFinish cannot call exitFlow after this activity has been
        // destroyed.
        if (autoReturnTimer != null)
        {
            autoReturnTimer.cancel();
        }
        super.onDestroy();
    }
}
