/*
 * Collects the existing PIN, a new PIN and its confirmation, checks the new PIN against the PIN
 * policy read at creation, and asks the secure keystore to make the change. The next action on the
 * confirmation field runs validateNewPin and then submitPinChange, and each failure is written to
 * the sub-header and announced for accessibility. A wrong existing PIN keeps the user here with
 * the remaining attempts shown. A locked PIN or a successful change hands off to CompleteActivity.
 * An abort reports UserAborted.
 */
package com.mideria.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mideria.ChangePinCallback;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm_framework.R;

/**
 * The Class ChangePinActivity - Activity that prompts the user for a new PIN and allows to change the User PIN
 * with entered value
 */
public class ChangePinActivity extends BaseActivity implements View.OnClickListener
{
    private TextView headerSecondText;
    /**
     * Holds the initial retry hint, then each validation or keystore error, and is the text that
     * gets announced for accessibility.
     */
    private TextView subHeaderText;
    private EditText existingPinField;
    private EditText newPinField;
    private EditText confirmPinField;
    /**
     * Read once in onCreate; getRetryMessage and validateNewPin read minLength, maxLength and xml
     * from it.
     */
    private PinPolicyFile.PinPolicyData pinPolicy;

    /**
     * Translates messageId, falling back to defaultId, and swaps only the first "{0}" for
     * substitute, returning the builder so callers can edit it further; e.g. a text "A {0} B" with
     * substitute "3" becomes "A 3 B", and a text without "{0}" is returned unchanged.
     */
    private StringBuilder formatMessage(String messageId, int defaultId, String substitute){
        StringBuilder builder = new StringBuilder(TranslateHelper.translate(getHostThread(), messageId, defaultId));

        int placeholderIndex = builder.indexOf("{0}");

        if (placeholderIndex != -1){
            builder.replace(placeholderIndex, placeholderIndex + 3, substitute);
        }

        return builder;
    }

    /**
     * Announces the current sub-header text, so callers must set that text first; nothing is sent
     * while accessibility is off.
     */
    private  void announceForAccessibility(){
        AccessibilityManager manager = (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager.isEnabled()){
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(subHeaderText.getText());
            manager.sendAccessibilityEvent(event);
        }
    }

    /**
     * CompleteActivity reads these extra keys and the "WorkflowTypeChangePin" value, and IsSuccess
     * picks between the Success and PinLocked responses it sends on exit.
     */
    private void startCompleteActivity(String captionText, boolean success){
        final Intent completeIntent = new Intent( this, CompleteActivity.class );
        completeIntent.putExtra( "CaptionText", captionText );
        completeIntent.putExtra("IsSuccess", success );
        completeIntent.putExtra("WorkflowType", "WorkflowTypeChangePin");

        startActivity( completeIntent );
    }

    /**
     * Returns true only when every check passes; on the first failure it writes that reason to the
     * sub-header and returns false. The order is: new equal to existing, missing host thread,
     * confirmation mismatch, length, sequential numbers, repeated numbers, then the policy as a
     * whole.
     */
    private boolean validateNewPin(){
        // Set on every attempt, so the allowed length range stays visible beside the error.
        headerSecondText.setText(getRetryMessage());

        if ( existingPinField.getText().toString().equals(newPinField.getText().toString() ) ){
            TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "2000016",R.string.new_pin_same_as_old);
            return false;
        }

        HostThread hostThread = getHostThread();
        if( hostThread == null ){
            return false;
        }

        // validate the new pin against pin change policy
        boolean [] pinMatch = new boolean[1];
        boolean [] enoughNumerics = new boolean[1];
        boolean [] enoughLowerCase = new boolean[1];
        boolean [] enoughUpperCase = new boolean[1];
        boolean [] enoughSpecialCharacters = new boolean[1];
        boolean [] lengthValid = new boolean[1];
        boolean [] withinSequentialNumbersLimit = new boolean[1];
        boolean [] withinRepeatNumbersLimit = new boolean[1];
        // Each one-element array is an out-parameter that doesPINMeetPolicy fills with one rule's
        // result; the numeric, case and special-character flags are not read below.
        boolean pinMeetsPolicy = HostThread.doesPINMeetPolicy(pinPolicy.xml, newPinField.getText().toString(), confirmPinField.getText().toString(), pinMatch, enoughNumerics, enoughLowerCase,
                enoughUpperCase, enoughSpecialCharacters, lengthValid, withinSequentialNumbersLimit, withinRepeatNumbersLimit );
        if( !pinMatch[0] )
        {
            TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "2000013", R.string.new_and_confirm_pins_dont_match);
            return false;
        }
        else if( !lengthValid[0] )
        {
            // lengthValid does not say which bound failed, so the length is compared with
            // minLength, and anything not shorter is reported as too long; e.g. with a 4 to 8
            // range, a 3-character PIN is too short and a 9-character one too long.
            if( newPinField.getText().toString().length() < pinPolicy.minLength )
            {
                TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "2000014", R.string.new_pin_too_short);
            }
            else
            {
                TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "2000015", R.string.new_pin_too_long);
            }
            return false;
        }
        else if( !withinSequentialNumbersLimit[0] )
        {
            TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "891444", R.string.pin_contains_too_many_sequential_numbers);
            return false;
        }
        else if( !withinRepeatNumbersLimit[0] )
        {
            TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "891445", R.string.pin_contains_too_many_repeated_numbers);
            return false;
        }
        else if( !pinMeetsPolicy )
        {
            TranslateHelper.setTranslatedText(subHeaderText, getHostThread(), "883007", R.string.pin_policy_not_met);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * A failed change while the PIN is not locked stays on this screen. A locked PIN or a success
     * ends at CompleteActivity with a translated caption.
     */
    private void submitPinChange(){
        String captionText;
        boolean success;
        // perform the change
        if( !HostJavaSecureKeystore.forUserChangePIN( existingPinField.getText().toString(), newPinField.getText().toString() ) )
        {
            Log.w("ChangePinActivity", "Failed to unlock key chain with supplied user PIN");

            // while the PIN is not locked, show the remaining attempts and stay here
            if( !HostJavaSecureKeystore.isPinLocked() )
            {
                String remaining = HostJavaSecureKeystore.remainingAttempts();
                StringBuilder message = formatMessage("2000017", R.string.incorrect_pin_attempts_remaining, remaining);

                // In landscape only the first line break becomes a space, e.g. "Wrong PIN\n2 left"
                // shows as "Wrong PIN 2 left"; any later breaks are kept.
                if ((((this.getResources()).getConfiguration()).orientation) == Configuration.ORIENTATION_LANDSCAPE)
                {
                    int lineIndex = message.indexOf("\n");
                    if (lineIndex != -1)
                    {
                        message.replace(lineIndex, lineIndex + 1, " ");
                    }
                }
                subHeaderText.setText( message.toString() );
                announceForAccessibility();
                // Returning here skips startCompleteActivity and leaves the fields for another
                // try.
                return;
            }
            else
            {
                // Host readiness picks the caption; CompleteActivity checks readiness again to
                // choose between its back button and an automatic exit.
                if( HostThreadWrapper.getInstance().isHostReady() )
                {
                    captionText = TranslateHelper.translate(getHostThread(), "2000018", R.string.pin_locked_return_main_screen);
                }
                else
                {
                    captionText = TranslateHelper.translate(getHostThread(), "2000028", R.string.pin_locked_please_wait);
                }
                // A locked PIN still goes to CompleteActivity, which reports PinLocked when
                // IsSuccess is false.
                success = false;

            }
        }
        else
        {
            Log.i("ChangePinActivity", "User Pin successfully changed");
            if( HostThreadWrapper.getInstance().isHostReady() )
            {
                captionText = TranslateHelper.translate(getHostThread(), "2000019", R.string.pin_changed_return_main_screen);
            }
            else
            {
                captionText = TranslateHelper.translate(getHostThread(), "2000029", R.string.pin_changed_please_wait);
            }
            success = true;
        }

        startCompleteActivity( captionText, success );
    }

    /**
     * Fills "{0}" with minLength and "{1}" with maxLength, e.g. a 4 to 8 policy gives "4" and "8";
     * each placeholder is replaced only at its first occurrence.
     */
    private String getRetryMessage(){
        StringBuilder message =
                formatMessage("891326", R.string.pin_retry_number, String.valueOf(pinPolicy.minLength));
        int placeholderIndex = message.indexOf( "{1}" );
        if (placeholderIndex != -1)
        {
            message.replace(placeholderIndex, placeholderIndex + 3, String.valueOf(pinPolicy.maxLength));
        }

        return message.toString();
    }

    @Override
    public void onUserAborted()
    {
        // Reports UserAborted, whereas BasicMessageActivity and CompleteActivity send Success or
        // PinLocked.
        setResult(RESULT_CANCELED);
        sendChangePinResponse(ChangePinCallback.ResponseStatus.UserAborted);
        finishWorkflow();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_change_pin );

        android.app.ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

		// Must run before getRetryMessage below, which dereferences pinPolicy.
		pinPolicy = new PinPolicyFile(this).readPolicy();

        ImageButton backButton = (ImageButton) findViewById( R.id.backToMenuBtn );
        backButton.setOnClickListener( this );

        TextView headerText = (TextView) findViewById( R.id.headerText );
        TranslateHelper.setTranslatedText(headerText, getHostThread(), "2000009", R.string.new_pin_title );

        headerSecondText = (TextView) findViewById( R.id.headerText2 );
        headerSecondText.setText("");

        subHeaderText = ((TextView) findViewById( R.id.subHeaderText ) );
        subHeaderText.setText(getRetryMessage());

        TextView existingPin = ( (TextView) findViewById( R.id.enterExistingPINText ) );
        TranslateHelper.setTranslatedText(existingPin, getHostThread(), "2000010", R.string.enter_existing_pin );

        TextView newPin = ( (TextView) findViewById( R.id.enterNewPINText ) );
        TranslateHelper.setTranslatedText(newPin, getHostThread(), "2000011", R.string.enter_new_pin );

        TextView confirmNewPin = ( (TextView) findViewById( R.id.confirmNewPINText ) );
        TranslateHelper.setTranslatedText(confirmNewPin, getHostThread(), "2000012", R.string.confirm_new_pin );

        existingPinField = (EditText) findViewById(R.id.enterExistingPIN);
        newPinField = (EditText) findViewById(R.id.enterNewPIN);
        confirmPinField = (EditText) findViewById(R.id.confirmNewPIN);
        // Only the confirmation field submits; the other two fields get no action listener here.
        confirmPinField.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only the next action is consumed; returning false for other actions lets
                        // the default editor behaviour run.
                        if( actionId == EditorInfo.IME_ACTION_NEXT ) {
                            InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
                            imm.hideSoftInputFromWindow( confirmPinField.getWindowToken(), 0 );
                            boolean isValid = validateNewPin();
                            if( isValid ){
                                submitPinChange();
                            } else{
                                // On failure the new error text is announced; submitPinChange
                                // announces on its own only for a wrong existing PIN.
                                announceForAccessibility();
                            }

                            handled = true;
                        }
                        return handled;
                    }
                });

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
}
