/*
 * Shows a title and a question taken from the launch extras. Submitting stores the typed answer in
 * the host thread's workflow state and releases the waiting host. The back key and the
 * back-to-menu button both cancel the workflow after a confirmation prompt.
 */
package com.mideria.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm_framework.R;

/**
 * Asks the user the engine's question and hands the answer back to the waiting host.
 */
public class QuestionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.headerText)).setText(extras.getString("title"));
        ((TextView) findViewById(R.id.questionText)).setText(extras.getString("question"));
        // The submit label is the server's translation of this id when the engine has one, else
        // the string resource.
        TranslateHelper.translateView(findViewById(R.id.submitButton), getHostThread(), "891503", R.string.submitText);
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
            String answer = ((EditText) findViewById(R.id.answerText)).getText().toString();
            // The answer is set before notifyInputReady, which unlocks the host thread and closes
            // this screen, so it is in place before the host thread resumes.
            getHostThread().getWorkflowState().setAnswer(answer);
            notifyInputReady();
        } else {
            cancelFromButton("891204", true);
        }
    }
}
