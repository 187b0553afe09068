package com.lanrilor.qrcode.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the SDK's camera QR code scanner (outside code; a camera can't be had on this
 * host). The scanner answers its callers with RESULT_OK and the decoded text in "SCAN_RESULT";
 * with no camera to scan from, this one answers RESULT_CANCELED at once, as a scanner the user
 * backs out of does.
 */
public class QRCodeCaptureActivity extends Activity {
    public static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
