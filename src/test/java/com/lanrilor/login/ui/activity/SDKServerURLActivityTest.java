package com.lanrilor.login.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanrilor.app.SdkStartRule;
import com.lanrilor.core.R;
import com.lanrilor.qrcode.ui.QRCodeCaptureActivity;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.simplifiedenrollment.views.AWInputField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The server screen of a first enrolment: the QR button opens the scanner and its code goes through
 * the QR step (a code that holds no enrolment link is refused on the screen); a missing group id
 * is refused before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKServerURLActivityTest {

    @Rule public final SdkStartRule sdk = new SdkStartRule();

    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        SDKContextHolder.getInstance().initialize(app);
    }

    /**
     * Waits up to 250 × 20 ms for the first fragment and casts it to a DialogFragment. It idles
     * the main looper once more so the dialog's views exist before its message is read. If no
     * fragment appears, get(0) throws.
     */
    private static String shownMessage(SDKServerURLActivity activity) throws InterruptedException {
        for (int i = 0; i < 250 && activity.getSupportFragmentManager().getFragments().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText());
    }

    @Test
    public void scannedCodeGoesThroughTheQrStep() throws Exception {
        // A camera, landscape support and a granted camera permission are set up so that the QR
        // button starts the scanner.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<SDKServerURLActivity> controller = Robolectric.buildActivity(SDKServerURLActivity.class).setup();
        SDKServerURLActivity activity = controller.get();

        activity.findViewById(R.id.awsdk_qr_code).performClick();
        // The started intent is kept so that the scan result can be delivered against it below.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The screen is paused before the result arrives and resumed after it, as happens when the
        // scanner really returns.
        controller.pause();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(QRCodeCaptureActivity.SCAN_RESULT, "https://console.example.test/"));
        controller.resume();

        assertTrue(shownMessage(activity).contains(activity.getString(R.string.awsdk_invalid_qr_code)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingGroupIdIsRefusedOnTheScreen() throws Exception {
        SDKServerURLActivity activity = Robolectric.buildActivity(SDKServerURLActivity.class).setup().get();
        ((AWInputField) activity.findViewById(R.id.awsdk_first)).getEditText().setText("console.example.test");
        activity.findViewById(R.id.awsdk_action_text).performClick();

        assertTrue(shownMessage(activity).contains(activity.getString(R.string.awsdk_group_id_empty)));
        assertFalse(activity.isFinishing());
    }
}
