/*
 * Collects and confirms a new PIN, checks it against a PIN policy and hands it to the current
 * workflow. onCreate reads the policy XML and length limits from the launching intent, caches or
 * clears the policy file, fills translated captions and wires the confirm field's keyboard action.
 * That action runs validatePin, which asks HostThread.doesPINMeetPolicy for per-rule flags and
 * shows at most one error message. On success submitPin stores the PIN on the host thread's
 * WorkflowState and calls notifyInputReady. The back key and the back button both cancel through
 * cancelToCaller.
 */
package com.mideria.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.OperationFlowCode;
import com.mideria.mcm.WorkflowState;
import com.mideria.mcm_framework.R;

public class NewPinActivity extends BaseActivity implements OnClickListener
{
    private String policyXml = null; // the policy Xml, may be null meaning use the fallback
    /**
     * Length limits from the intent extras; Bundle.getInt yields 0 when a key is absent. They fill
     * the policy text and the short-length branch in validatePin.
     */
    private int minLength;
    private int maxLength;
    private EditText pinField = null;
    private EditText confirmPinField = null;
    private TextView policyText = null;
    private TextView errorText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_pin);
        getActionBar().hide();

        Bundle extras = getIntent().getExtras();
        // A missing policyXML extra leaves policyXml null, which the branch below treats the same
        // as an empty string.
        policyXml = extras.getString("policyXML");
        minLength = extras.getInt("minLengthPolicy");
        maxLength = extras.getInt("maxLengthPolicy");

        PinPolicyFile policyCache = new PinPolicyFile(this);
        if(policyXml != null && policyXml.length() > 0)
        {
            // Cache policy data for validating PIN codes in the future
            if(!policyCache.writePolicy(policyXml))
            {
                Log.e("com.mideria.mcm", "Failed to write new Policy Data XML");
            }
        }
        else
        {
            // Remove cached policy data so default (fixed 4..12 chars)
            if(!policyCache.deletePolicy())
            {
                Log.e("com.mideria.mcm", "Failed to remove previous Policy Data XML");
            }
        }

        TextView header = (TextView) findViewById(R.id.headerText);
        TranslateHelper.setTranslatedText(header, getHostThread(), "891324", R.string.new_pin_title);

        policyText = (TextView) findViewById(R.id.pinPolicyText);
        // Built only after the extras are read, because buildPolicyText inserts minLength and
        // maxLength.
        policyText.setText(buildPolicyText());

        errorText = (TextView) findViewById(R.id.pinErrorText);
        errorText.setText("");

        TextView newPinCaption = (TextView) findViewById(R.id.EnterPINText);
        TranslateHelper.setTranslatedText(newPinCaption, getHostThread(), "891325", R.string.new_pin_caption);

        TextView confirmPinCaption = (TextView) findViewById(R.id.ConfirmPINText);
        TranslateHelper.setTranslatedText(confirmPinCaption, getHostThread(), "891022", R.string.confirm_pin_caption);

        pinField = (EditText) findViewById(R.id.EnterPIN);
        confirmPinField = (EditText) findViewById(R.id.ConfirmPIN);

        // Validate and submit the PIN from the keyboard action
        confirmPinField.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Hides the soft keyboard tied to the confirm field before validating, for every
                // editor action that arrives.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(confirmPinField.getWindowToken(), 0);

                // Ignore actionID, don't need to check for done - just validate

                // Confirm new pin passes pin policy check.
                if (validatePin())
                {
                    // Only a passing policy reaches submitPin; on failure the error text and
                    // announcement set by validatePin stay on screen for the user to correct.
                    submitPin();
                }
                // Consume the keyboard action regardless
                return true;
            }
        });

        ImageButton backToMenu = (ImageButton) findViewById(R.id.backToMenuBtn);
        backToMenu.setOnClickListener(this);

    }

    /**
     * Returns the overall verdict of HostThread.doesPINMeetPolicy and, as a side effect, sets
     * errorText to at most one message and announces failures. With no host thread it returns
     * false at once and leaves errorText unchanged.
     */
    private boolean validatePin()
    {
        if (getHostThread() == null)
        {
            return false;
        }

        boolean policyPasses;

        // One-element arrays act as out-parameters that the policy check fills; the argument order
        // in the call below differs from the declaration order, so match them by name when
        // editing.
        boolean lengthPass[] = new boolean[1];
        boolean minLengthPass[] = new boolean[1];
        boolean maxLengthPass[] = new boolean[1];
        boolean matchPass[] = new boolean[1];
        boolean noSpaces[] = new boolean[1];
        boolean minLetters[] = new boolean[1];
        boolean minNumbers[] = new boolean[1];
        boolean minSpecials[] = new boolean[1];

        policyPasses = HostThread.doesPINMeetPolicy(policyXml, pinField.getText().toString(),
                confirmPinField.getText().toString(), minLetters, matchPass, lengthPass,
                maxLengthPass, noSpaces, minLengthPass, minNumbers, minSpecials);

        // Cleared first so a message from an earlier attempt does not linger when this attempt
        // passes or fails on a rule that sets no text.
        errorText.setText("");

        // Rules are reported in priority order and only the first failing one is shown: mismatch,
        // length or spaces, then minimum length, letters, numbers and specials.
        if (!matchPass[0] || !lengthPass[0] || !noSpaces[0])
        {
            errorText.setText(TranslateHelper.translate(getHostThread(), "891329"));
        }
        else if (!minLengthPass[0])
        {
            // Example with minLength 4: PIN "12" has length 2, so a message is shown because a
            // field is non-empty; with both fields empty no text is set. A PIN of length 4 or more
            // that still fails the minimum-length flag gets a different message instead.
            if (pinField.getText().length() < minLength)
            {
                if (pinField.getText().length() > 0 || confirmPinField.getText().length() > 0)
                {
                    errorText.setText(TranslateHelper.translate(getHostThread(), "891328"));
                }
            }
            else
            {
                errorText.setText(TranslateHelper.translate(getHostThread(), "891330"));
            }
        }
        else if (!minLetters[0])
        {
            errorText.setText(TranslateHelper.translate(getHostThread(), "883006"));
        }
        else if (!minNumbers[0])
        {
            errorText.setText(TranslateHelper.translate(getHostThread(), "891444"));
        }
        else if (!minSpecials[0])
        {
            errorText.setText(TranslateHelper.translate(getHostThread(), "891445"));
        }

        // The announcement reads whatever errorText now holds, which can be empty when no flag
        // branch set a message.
        if(!policyPasses)
        {
            announceError();
        }

        return policyPasses;
    }

    /**
     * Speaks the current error text through accessibility services as an announcement event;
     * nothing is sent when the manager reports accessibility disabled.
     */
    private void announceError()
    {
        // Fire Accessibility Event.
        AccessibilityManager accessibilityManager = (AccessibilityManager) getApplicationContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager.isEnabled())
        {
            // Create an accessibility event.
            AccessibilityEvent event = AccessibilityEvent.obtain();

            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(errorText.getText());

            // Send the event to the event dispatcher.
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    /**
     * Fills the translated template's first {0} with minLength and its first {1} with maxLength;
     * the template is expected to contain both. Example: "Use {0} to {1} characters" with 4 and 12
     * becomes "Use 4 to 12 characters".
     */
    public String buildPolicyText()
    {
        // Get policy text - substitute min/max values
        String policyTemplate = TranslateHelper.translate(getHostThread(), "891326");
        StringBuilder strBuilder = new StringBuilder(policyTemplate);
        // Substitute min length placeholder
        int subIndex = strBuilder.indexOf("{0}");
        strBuilder.replace(subIndex, subIndex + "{0}".length(), Integer.toString(minLength));
        // Substitute max length placeholder
        subIndex = strBuilder.indexOf("{1}");
        strBuilder.replace(subIndex, subIndex + "{1}".length(), Integer.toString(maxLength));
        return strBuilder.toString();
    }

    /**
     * Stores the first field's text as the PIN on the host thread's WorkflowState, then calls
     * notifyInputReady. The editor action calls this only after validatePin returned true, which
     * rules out a null host thread here.
     */
    public final void submitPin()
    {
        String pin = pinField.getText().toString();

        WorkflowState oldState = getHostThread().getWorkflowState();
        oldState.setPin(pin);

        notifyInputReady();
    }

    @Override
    public void onBackPressed()
    {
        cancelToCaller();
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.backToMenuBtn)
        {
            cancelToCaller();
        }
    }

    /**
     * Shared by the back key and the back button. The cancel message ID defaults to 891204 and
     * switches to 891317 when the current operation is eProvisionDevice; the workflow state comes
     * from the HostThreadWrapper singleton, not from getHostThread().
     */
    private void cancelToCaller()
    {
        WorkflowState oldState = HostThreadWrapper.getInstance().getCurrentWorkflowState();
        OperationFlowCode currentOpCode = oldState.getOperationCode();
        String cancelErrorID = "891204";
        switch (currentOpCode)
        {
            case eProvisionDevice:
                cancelErrorID = "891317";
                break;
        }
        cancelFromBack(cancelErrorID, true);
    }
}
