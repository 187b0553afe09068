/*
 * Prompts for a PIN, taking the title and prompt from intent extras. On retries it shows a
 * sub-heading built from a translated template and the attempts count. The keyboard's Next action
 * submits a non-empty PIN by writing it into the host thread's workflow state and calling
 * notifyInputReady. The back key and the button cancel with the same ID and a true flag, and
 * accessibility events carry the header and sub-heading text.
 */
package com.mideria.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mideria.util.CryptoEngine;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.WorkflowState;
import com.mideria.mcm_framework.R;

public class PinActivity extends BaseActivity implements OnClickListener
{
    private EditText pinField = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin);
        getActionBar().hide();

        Bundle extras = getIntent().getExtras();

        String title = extras.getString("title");
        TextView headerText = (TextView) findViewById(R.id.headerText);
        headerText.setText(title);

        String prompt = extras.getString("prompt");

        TextView pinPrompt = (TextView) findViewById(R.id.pinPrompt);
        pinPrompt.setText(prompt);

        // getInt returns 0 and getBoolean returns false when a key is missing, so an intent
        // without isFirstAttempt shows the sub-heading.
        int attempts = extras.getInt("attempts");
        boolean isFirstAttempt = extras.getBoolean("isFirstAttempt");

        TextView subHeaderText = (TextView) findViewById(R.id.subHeadingText);

        if (!isFirstAttempt)
        {
            subHeaderText.setVisibility(View.VISIBLE);
            // The translated template and the attempt count, wrapped in an Object array, are
            // passed to CryptoEngine.hashToString, whose result becomes the sub-heading.
            String subHeading = CryptoEngine.hashToString(TranslateHelper.translate(getHostThread(), "2000017"), new Object[] { attempts });
            subHeaderText.setText(subHeading);
        }
        else
        {
            // INVISIBLE, unlike GONE, keeps the view's space in the layout, so the rest of the
            // screen sits in the same place on first and later attempts.
            subHeaderText.setVisibility(View.INVISIBLE);
        }

        ImageButton backToMenu = (ImageButton) findViewById(R.id.backToMenuBtn);
        backToMenu.setOnClickListener(this);

        pinField = (EditText) findViewById(R.id.cryptoPin);

        // Submit the PIN from the keyboard action
        pinField.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(pinField.getWindowToken(), 0);

                // Consume the Next action on keyboard regardless
                boolean handled = false;
                // Only Next is consumed; other actions return false and fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    if (hasPin())
                    {
                        pinSubmit(v); // if pin is empty, then ignore
                    }
                    handled = true;
                }
                return handled;
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        cancelFromBack("891204", true);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.backToMenuBtn)
        {
            cancelFromButton("891204", true);
        }
    }

    /**
     * Include Title text in accessibility announcements.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        // The spoken text is the title, then ". ", then the sub-heading. The sub-heading is
        // appended even while it is invisible, and if the title is missing the text starts with ".
        // ".
        TextView title = (TextView) findViewById(R.id.headerText);
        TextView subHeading = (TextView) findViewById(R.id.subHeadingText);
        String fullText = "";
        // read the header text first
        if (title != null)
        {
            fullText = fullText + title.getText();
        }
        // then the sub heading text
        if (subHeading != null)
        {
            fullText = fullText + ". " + subHeading.getText();
        }
        event.getText().add(fullText);

        // Returning true reports that population is complete, so the framework does not collect
        // text from child views as well.
        return true;
    }

    public final void pinSubmit(View view)
    {
        // This reassigns the same view found in onCreate, so pinField stays valid even if this is
        // called from elsewhere.
        pinField = (EditText) findViewById(R.id.cryptoPin);
        String enteredPin = pinField.getText().toString();

        WorkflowState oldState = getHostThread().getWorkflowState();
        oldState.setPin(enteredPin);

        notifyInputReady();
    }

    private boolean hasPin()
    {
        // Only an empty string counts as no PIN; whitespace-only input is submitted.
        return !pinField.getText().toString().isEmpty();
    }
}
