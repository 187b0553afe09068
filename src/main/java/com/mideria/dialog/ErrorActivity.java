/*
 * Shows an error caption and text from intent extras; other extras decide whether back is allowed
 * and whether the more-details and retry buttons appear. Back goes to the intent from
 * getMenuIntent, and retry restarts WorkflowControlActivity with start mode 12. More details opens
 * MoreDetailsActivity, forwarding any HTTP status and diagnostic code.
 */
package com.mideria.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.logging.MoreDetailsActivity;
import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.WorkflowControlActivity;
import com.mideria.mcm_framework.R;

public class ErrorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate from StayOnThisActivity; when true, system back does nothing and the back
     * button is hidden and has no listener.
     */
    private boolean stayOnThisScreen = false;

    public void onBackPressed() {
        if( !stayOnThisScreen )
        {
            final Intent menuIntent = getMenuIntent();
            startActivity( menuIntent );
        }
    }

    public void onClick(View v) {
        Intent newIntent = null;
        final int id = v.getId();
        if( id == R.id.backToMenuBtn) {
            newIntent = getMenuIntent();
        } else if( id == R.id.retryBtn) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing WorkflowControlActivity on the back
            // stack and removes the activities above it, instead of adding a new copy.
            newIntent = new Intent( this, WorkflowControlActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", 12);
        } else if( id == R.id.more_details_button) {
            newIntent = new Intent(this, MoreDetailsActivity.class);
            Bundle extras = getIntent().getExtras();
            // Only values that are present are forwarded, so MoreDetailsActivity sees the same
            // missing keys.
            if (extras != null) {
                String httpStatus = extras.getString("HttpStatus");
                if (httpStatus != null) {
                    newIntent.putExtra("HttpStatus", httpStatus);
                }
                String diagCode = extras.getString("DiagnosticCode");
                if (diagCode != null) {
                    newIntent.putExtra("DiagnosticCode", diagCode);
                }

            }
        }
        startActivity( newIntent );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {
        // getExtras must be non-null here. Missing boolean flags read as false, so by default back
        // is allowed, more details is shown and retry is removed.
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_error);
        this.getActionBar().hide();
        // get the params and set them on the fields
        final Bundle extras = getIntent().getExtras();
        String captionText = extras.getString("CaptionText");
        final TextView headerText = (TextView) findViewById( R.id.headerText );
        headerText.setText(captionText);

        String errorText = extras.getString("errorText");
        TextView subHeaderText = (TextView) findViewById( R.id.subHeaderText );
        subHeaderText.setText( errorText );

        ImageButton backButton = (ImageButton) findViewById( R.id.backToMenuBtn );
        if( extras.getBoolean("StayOnThisActivity") ) {
            backButton.setVisibility(ImageButton.INVISIBLE);
            stayOnThisScreen = true;
        } else {
            backButton.setVisibility(ImageButton.VISIBLE);
            backButton.setOnClickListener( this );
            stayOnThisScreen = false;
        }

        Button moreDetailsButton = (Button) findViewById( R.id.more_details_button );
        if( extras.getBoolean("MoreDetailsInvisibility") ) {
            // INVISIBLE keeps the button's space in the layout, while the retry button below uses
            // GONE and frees it.
            moreDetailsButton.setVisibility(Button.INVISIBLE);
        } else {
            moreDetailsButton.setVisibility(Button.VISIBLE);
            // A trailing ellipsis character is appended to the translated label.
            moreDetailsButton.setText( TranslateHelper.translate( getHostThread(),"891375",R.string.more_details)+ '\u2026');
            moreDetailsButton.setOnClickListener( this );
        }

        Button retryButton = (Button) findViewById( R.id.retryBtn );
        // The key is spelled RetryVisbility, so launchers must use that exact spelling to show the
        // retry button.
        if( extras.getBoolean("RetryVisbility") ) {
            retryButton.setText( TranslateHelper.translate(getHostThread(), "891333",R.string.btn_retry));
            retryButton.setVisibility(Button.VISIBLE);
            retryButton.setOnClickListener( this );
        }
        else {
            retryButton.setVisibility(Button.GONE);
        }
    }
}
