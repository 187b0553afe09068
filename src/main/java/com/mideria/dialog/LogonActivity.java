/*
 * Shows a logon-name screen. When the user presses the keyboard's Next action and the name is not
 * empty, the name is stored on the shared host thread's workflow state, and notifyInputReady
 * signals that input is available. The back key and the back-to-menu button both cancel through
 * the base class with the same ID and a false flag. The back key uses cancelFromBack and the
 * button uses cancelFromButton.
 */
package com.mideria.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.WorkflowState;
import com.mideria.mcm_framework.R;

public class LogonActivity extends BaseActivity implements OnClickListener
{
    /**
     * Assigned in onCreate and read later by the editor-action listener, so it is null until
     * onCreate has run.
     */
    private EditText logonNameField = null;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logon);
        getActionBar().hide();

        // Fetched once from the singleton wrapper and used only for translation; each
        // TranslateHelper call gets both a text ID and a string resource.
        HostThread hostThread = HostThreadWrapper.getInstance().getThread();

        TextView header = (TextView) findViewById(R.id.headerText);
        TranslateHelper.setTranslatedText(header, hostThread, "891340", R.string.logonMyIDlogon);

        TextView prompt = (TextView) findViewById(R.id.logonPrompt);
        TranslateHelper.setTranslatedText(prompt, hostThread, "891341", R.string.logonMyIDPrompt);

        ImageButton backToMenu = (ImageButton) findViewById(R.id.backToMenuBtn);
        backToMenu.setOnClickListener(this);

        logonNameField = (EditText) findViewById(R.id.editLogonName);

        // Submit the logon name from the keyboard action
        logonNameField.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden on every editor action, including actions other than
                // Next, before the action ID is checked.
                inputManager.hideSoftInputFromWindow(logonNameField.getWindowToken(), 0);

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    if (logonNameField.getText().length() > 0)
                    {
                        logonName(logonNameField);
                    }
                    handled = true;   // Consume the Next action on keyboard regardless
                }
                // Returning false for any other action lets the framework apply its default
                // handling.
                return handled;
            }
        });

    }

    @Override
    public void onBackPressed()
    {
        cancelFromBack("891204", false);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.backToMenuBtn)
        {
            cancelFromButton("891204", false);
        }
    }

    public final void logonName(View view)
    {
        // The view argument is ignored and the field is looked up again by ID, so this method
        // works with any caller, not just the listener.
        EditText logonField = (EditText) findViewById(R.id.editLogonName);
        String enteredLogonName = logonField.getText().toString();

        HostThread hostThread = HostThreadWrapper.getInstance().getThread();
        WorkflowState oldState = hostThread.getWorkflowState();
        // The name is written into the existing workflow state object, so whatever waits on
        // notifyInputReady reads it from there; the listener only calls this when the field has at
        // least one character.
        oldState.setLogonName(enteredLogonName);

        notifyInputReady();
    }
}
