/*
 * Takes the user PIN and passes it to verifyUserPinAndEnableBiometric. The next action on the PIN
 * field calls pinSubmit. Its status leads to CompleteActivity, to a ConflictsWithPolicy or
 * PinLocked response that finishes the workflow, or to an attempts-remaining message that keeps
 * the user here. Back and the on-screen back button go through a cancel confirmation, and an abort
 * reports UserAborted.
 */
package com.mideria.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mideria.EnableFingerprintResponseCallback;
import com.mideria.util.CryptoEngine;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm_framework.R;

public class EnableFingerprintActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until setPinEditorListener binds it in onCreate; hasPinText depends on that.
     */
    private EditText cryptoPinField;

    public EnableFingerprintActivity() {
        cryptoPinField = null;
    }
    private boolean hasPinText()
    {
        return !cryptoPinField.getText().toString().isEmpty();
    }

    /**
     * CompleteActivity maps "WorkflowTypeEnableFingerprint" to a FingerprintEnabled response on
     * exit, so no IsSuccess extra is needed.
     */
    private void showSetupComplete()
    {
        final Intent completeIntent = new Intent(this, CompleteActivity.class);
        String captionText;
        if( HostThreadWrapper.getInstance().isHostReady() )
        {
            captionText = TranslateHelper.translate(getHostThread(), "891439", R.string.fingerprint_setup_complete);
        }
        else
        {
            captionText = TranslateHelper.translate(getHostThread(), "2000021", R.string.fingerprint_setup_complete_please_wait);
        }

        completeIntent.putExtra( "CaptionText", captionText );
        completeIntent.putExtra( "WorkflowType", "WorkflowTypeEnableFingerprint" );
        startActivity( completeIntent );
    }

    private void finishPinLocked()
    {
        sendEnableFingerprintResponse(EnableFingerprintResponseCallback.ResponseStatus.PinLocked);
        finishWorkflow();
    }

    private void finishPolicyConflict()
    {
        sendEnableFingerprintResponse(EnableFingerprintResponseCallback.ResponseStatus.ConflictsWithPolicy);
        finishWorkflow();
    }

    @Override
    public void onUserAborted()
    {
        sendEnableFingerprintResponse(EnableFingerprintResponseCallback.ResponseStatus.UserAborted);
        finishWorkflow();
    }

    public void setBackButtonListener() {
        ImageButton backButton = (ImageButton) findViewById( R.id.backToMenuBtn );
        backButton.setOnClickListener( this );
    }

    public void setPinEditorListener() {
        cryptoPinField = (EditText) findViewById(R.id.cryptoPin);
        cryptoPinField.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The keyboard is hidden for every editor action, before the action is
                        // checked.
                        InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
                        imm.hideSoftInputFromWindow( cryptoPinField.getWindowToken(), 0 );
                        // The next action is always consumed, but an empty field submits nothing,
                        // so the user stays on the prompt.
                        if( actionId == EditorInfo.IME_ACTION_NEXT ) {
                            if( hasPinText() ) {
                                pinSubmit(v);
                            }
                            return true;
                        }

                        return false;
                    }
                });
    }

    public void showRemainingAttempts() {
        TextView remainingPINtext = ((TextView) findViewById(R.id.pinAttemptsRemaining));
        // The keystore returns the count as a string; Integer.parseInt throws
        // NumberFormatException if it is not a plain integer.
        int remaining = Integer.parseInt(HostJavaSecureKeystore.remainingAttempts());
        // A count of zero or less hides the message and keeps the typed PIN; a positive count
        // shows the message and clears the field for the next try.
        if (remaining > 0) {
            remainingPINtext.setVisibility(TextView.VISIBLE);
            String rem_attempts = TranslateHelper.translate(getHostThread(), "2000017", R.string.incorrect_pin_attempts_remaining);
            // The translated template is filled with the count through CryptoEngine.hashToString.
            remainingPINtext.setText(CryptoEngine.hashToString(rem_attempts, new Object[]{remaining}));
            cryptoPinField.setText("");
        } else {
            remainingPINtext.setVisibility(TextView.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        confirmCancelOnBack("891204", false);
    }

    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.backToMenuBtn) {
            confirmCancel("891204", false);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_enable_fingerprint);
        this.getActionBar().hide();

        // translateWithoutFallback is given no resource default, unlike the translate calls
        // elsewhere in this class.
        String title = TranslateHelper.translateWithoutFallback(getHostThread(), "891353");
        TextView titleView = (TextView) findViewById( R.id.headerText );
        titleView.setText(title );

        String subHeading = TranslateHelper.translateWithoutFallback(getHostThread(), "891438");
        TextView subHeadingView = (TextView) findViewById( R.id.subHeadingText );
        subHeadingView.setText(subHeading );

        // Binds cryptoPinField, so nothing earlier in onCreate may touch it.
        setPinEditorListener();

        String pinPrompt = TranslateHelper.translateWithoutFallback(getHostThread(), "891325");
        TextView pinPromptView = (TextView) findViewById( R.id.pinPrompt );
        pinPromptView.setText(pinPrompt );

        setBackButtonListener();
    }

    /**
     * Looking the field up again lets this run even if setPinEditorListener has not. For any
     * status other than 0 or 1, the lock state decides between ending with PinLocked and staying
     * here with the attempt count shown.
     */
    public final void pinSubmit( View v ){

        cryptoPinField = (EditText) findViewById(R.id.cryptoPin);
        int status = HostJavaSecureKeystore.verifyUserPinAndEnableBiometric(cryptoPinField.getText().toString());
        if (status == 0) {
            showSetupComplete();
        } else if (status == 1) {
            finishPolicyConflict();
        } else {
            if (HostJavaSecureKeystore.isPinLocked()) {
                finishPinLocked();
            } else {
                showRemainingAttempts();
            }
        }
    }
}
