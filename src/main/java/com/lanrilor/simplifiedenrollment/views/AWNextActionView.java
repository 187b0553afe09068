package com.lanrilor.simplifiedenrollment.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.core.R;

/**
 * The action row under a login form: the main action (id awsdk_action_text), an optional
 * secondary action (id awsdk_action_secondary_text) and a progress spinner shown in place of the
 * main action while it runs.
 */
public class AWNextActionView extends LinearLayout {

    private final TextView actionText;
    private final TextView secondaryActionText;
    private final ProgressBar progressBar;

    public AWNextActionView(Context context) {
        this(context, null);
    }

    public AWNextActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        secondaryActionText = new TextView(context);
        secondaryActionText.setId(R.id.awsdk_action_secondary_text);
        secondaryActionText.setVisibility(GONE);
        actionText = new TextView(context);
        actionText.setId(R.id.awsdk_action_text);
        actionText.setText(R.string.awsdk_next);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(secondaryActionText);
        addView(actionText);
        addView(progressBar);
    }

    public void setAction(CharSequence action) {
        actionText.setText(action);
    }

    public void setSecondaryAction(CharSequence action) {
        secondaryActionText.setText(action);
        secondaryActionText.setVisibility(VISIBLE);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        actionText.setOnClickListener(listener);
    }

    public void setOnClickListenerSecondaryAction(View.OnClickListener listener) {
        secondaryActionText.setOnClickListener(listener);
    }

    /**
     * While in progress the main action cannot be pressed again.
     */
    public void showProgress(boolean inProgress) {
        actionText.setVisibility(inProgress ? GONE : VISIBLE);
        progressBar.setVisibility(inProgress ? VISIBLE : GONE);
    }
}
