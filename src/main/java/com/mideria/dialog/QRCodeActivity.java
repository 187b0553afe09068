package com.mideria.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.mideria.mcm.BaseActivity;
import com.mideria.mcm.CameraCapture;
import com.mideria.mcm.CryptoEngine;
import com.mideria.mcm.IntentExtras;
import com.mideria.mcm_framework.R;

/**
 * Scans a provisioning QR code with the camera and returns its request (job, guid, url, otp and
 * any other parameter of the code's link) to the workflow; cancelled when there is no camera.
 */
public class QRCodeActivity extends BaseActivity implements CryptoEngine {
    private CameraCapture capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        capture = CameraCapture.create(this, (FrameLayout) findViewById(R.id.cameraContainer), this);
        if (capture == null) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (capture != null) {
            capture.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBarcodeDecoded(String result) {
        Uri link = Uri.parse(result);
        Intent data = new Intent().putExtra(IntentExtras.url, result);
        if (link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                data.putExtra(name, link.getQueryParameter(name));
            }
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
