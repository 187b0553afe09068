package com.lanrilor.qrcode.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera QR-code scanner (the scan itself needs a camera, which this host does
 * not have): the user enters the text the code holds, and it is returned the way the scanner
 * returns it, as the SCAN_RESULT extra with RESULT_OK. Back cancels.
 */
public class QRCodeCaptureActivity extends Activity {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText codeText = new EditText(this);
        codeText.setHint("QR code content");
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, codeText.getText().toString()));
            finish();
        });
        layout.addView(codeText);
        layout.addView(done);
        setContentView(layout);
    }
}
