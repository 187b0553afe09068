package com.lanrilor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.core.R;

import java.util.ArrayList;

import k.a.feedback.FeedbackEmailBuilder;
import k.a.feedback.FeedbackOption;
import k.a.feedback.FeedbackSpinnerAdapter;
import k.a.feedback.ShakeFeedbackManager;

public class FeedbackActivity extends Activity {

    public static final String SCREENSHOT_PATH_EXTRA = "screenshot_path";

    private String email;
    private String feedbackText;
    private String customerName;
    private String rating;
    private String selectedFeedbackType;
    private String screenshotPath;

    private boolean inputValid = true;
    private boolean hasFeedbackType = false;
    private boolean hasRating = false;

    private int spinnerSelectionCount = 0;

    /**
     * Simple String for creating an email
     */
    private String emailBody;
    private TextView titleView;
    private EditText emailField;
    private EditText customerField;
    private EditText feedbackField;
    private RatingBar ratingBar;
    private Spinner feedbackTypeSpinner;
    private Button sendButton;
    private ArrayList<FeedbackOption> feedbackTypes;
    private FeedbackSpinnerAdapter feedbackAdapter;
    private FeedbackEmailBuilder mailHelper;


    /**
     * Initializes the feedback option array and sets the adapter to the spinner
     *
     * Populates the spinner and sets the array Adapter for the feedback spinner
     * based on the context of the activity and sets the selection to the last option
     * in the list.
     *
     * Adapter will be used to map feedback options to the spinner to list all
     * feedback options for a user to select from
     *
     */
    private void setupFeedbackTypes() {
        String[] feedbackArray = getResources().getStringArray(R.array.awsdk_feedback_spinner_items);
        feedbackTypes = new ArrayList<>();

        // Every option except the last is added as not special; the final array entry is the one
        // flagged true, and an empty array makes the length minus one index throw.
        for (int i = 0; i < feedbackArray.length - 1; i++) {
            feedbackTypes.add (new FeedbackOption(feedbackArray[i], false));
        }

        feedbackTypes.add(new FeedbackOption(feedbackArray[feedbackArray.length - 1], true));

        feedbackAdapter = new FeedbackSpinnerAdapter(getApplicationContext(), 0, feedbackTypes);
        feedbackTypeSpinner.setAdapter(feedbackAdapter);
        // Preselecting the last option fires one onItemSelected callback that is not a user
        // choice, which is why the listener ignores the first call.
        feedbackTypeSpinner.setSelection(feedbackTypes.size() - 1);
    }

    /**
     * Triggered when the button is pressed and makes a check to see if submission is valid
     * @param view
     */
    private void onSendClicked(View view) {
        submitFeedback();
    }

    /**
     * Handles the rating bar interaction on view
     * @param ratingBar
     * @param newRating
     * @param fromUser
     */
    private void onRatingChanged(final RatingBar ratingBar, float newRating, boolean fromUser) {
        hasRating = true;
        // Stored as text, for example a rating of 3.5 becomes "3.5".
        rating = "" + newRating;
    }

    /**
     * Reads and validates the input fields and, if they are valid, starts the feedback email
     */
    private void submitFeedback() {
        inputValid = true;

        // Missing type or rating shows a toast and clears inputValid, so submission does not
        // go ahead without them.
        if (!hasFeedbackType)
        {
            inputValid = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.awsdk_feedback_error_category), Toast.LENGTH_SHORT).show();
        }

        if (!hasRating)
        {
            inputValid = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.awsdk_feedback_error_rating), Toast.LENGTH_SHORT).show();
        }

        email = emailField.getText().toString();
        // An empty address is reported with a different message than one that fails the email
        // pattern.
        if (email != null && !email.isEmpty()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                inputValid = false;
                emailField.setError(getResources().getString(R.string.awsdk_feedback_error_incorrect_email));
            }
        } else {
            inputValid = false;
            emailField.setError(getResources().getString(R.string.awsdk_feedback_error_email));
        }

        customerName = customerField.getText().toString();
        if (customerName == null || customerName.isEmpty()) {
            inputValid = false;
            customerField.setError(getResources().getString(R.string.awsdk_feedback_error_customer));
        }

        feedbackText = feedbackField.getText().toString();
        if (feedbackText == null || feedbackText.isEmpty()) {
            inputValid = false;
            feedbackField.setError(getResources().getString(R.string.awsdk_feedback_error_feedback));
        }

        if (inputValid) {

            emailBody = mailHelper.formatFeedbackBody(rating, email, customerName, selectedFeedbackType, feedbackText);
            Intent emailIntent = mailHelper.createEmailIntent(getApplicationContext(), screenshotPath, emailBody);
            startActivity(emailIntent);
            // Closes the form once the email app is started, so returning does not show the filled
            // form again.
            finish();
        }
    }

    /**
     * Sets the page elements and listeners for them
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awsdk_feedback_activity);

        Bundle extras = getIntent().getExtras();

        if ( extras != null ) {
            // screenshotPath stays null when no extras are passed and is handed to the email
            // builder as is.
            screenshotPath = getIntent().getExtras().getString(SCREENSHOT_PATH_EXTRA);
        }
        mailHelper = new FeedbackEmailBuilder();

        titleView = (TextView) findViewById(R.id.awsdk_tv_title);
        emailField = (EditText) findViewById(R.id.awsdk_et_email);
        customerField = (EditText) findViewById(R.id.awsdk_et_customer);
        feedbackField = (EditText) findViewById(R.id.awsdk_et_feedback);
        sendButton = (Button) findViewById(R.id.awsdk_btn_send);
        ratingBar = (RatingBar) findViewById(R.id.awsdk_rating_bar);
        feedbackTypeSpinner = (Spinner) findViewById(R.id.awsdk_sp_feedback_type);

        setupFeedbackTypes();

        sendButton.setOnClickListener(v -> onSendClicked(v));

        feedbackTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerSelectionCount++;
                // The first callback comes from the preselection in setupFeedbackTypes, so only
                // the second and later ones count as the user picking a type.
                if (spinnerSelectionCount > 1) {
                    hasFeedbackType = true;
                    if (position < feedbackTypes.size())

                        selectedFeedbackType = feedbackTypes.get(position).getLabel();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hasFeedbackType = false;
            }
        });

        ratingBar.setOnRatingBarChangeListener((bar, newRating, fromUser) -> onRatingChanged(bar, newRating, fromUser));

    }

    /**
     * Resets the shake feedback state when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the shake flag so a later shake can open feedback again.
        ShakeFeedbackManager.getInstance(getApplicationContext()).setShakeTriggered(false);
    }
}
