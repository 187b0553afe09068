/*
 * Shows the HttpStatus and DiagnosticCode launch extras in two text views.
 */
package com.mideria.logging;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mideria.mcm_framework.R;

/**
 * The details of a server error: the HTTP status and the server's diagnostic code.
 */
public class MoreDetailsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_details);
        Bundle extras = getIntent().getExtras();
        // Missing extras or missing keys show as empty text instead of failing.
        String httpStatus = extras != null ? extras.getString("HttpStatus") : null;
        String diagnosticCode = extras != null ? extras.getString("DiagnosticCode") : null;
        ((TextView) findViewById(R.id.httpStatusText)).setText(httpStatus != null ? httpStatus : "");
        ((TextView) findViewById(R.id.diagnosticCodeText)).setText(diagnosticCode != null ? diagnosticCode : "");
    }
}
