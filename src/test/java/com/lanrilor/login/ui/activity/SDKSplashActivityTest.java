/*
 * Tests the splash screen as the screen the login chain drives. navigate(step, continuation)
 * starts the step's screen for a result, with the step as the request code. A RESULT_OK runs the
 * continuation once the splash is resumed, while a RESULT_CANCELED finishes the splash without
 * running it. onError shows the chain's failure as an "error_dialog" that cannot be cancelled,
 * with the message text chosen by the exception's status code.
 */
package com.lanrilor.login.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanrilor.app.SdkStartRule;
import com.lanrilor.core.R;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The splash screen as the login chain drives it: each step the chain hands over opens its screen
 * for a result, a finished step lets the chain go on when the splash is back, a cancelled one ends
 * the splash; an error the chain reports is shown as a login error the user can't dismiss by back.
 */
@RunWith(RobolectricTestRunner.class)
public class SDKSplashActivityTest {

    @Rule public final SdkStartRule sdk = new SdkStartRule();

    /**
     * Counts how many times a step's continuation has run; each test gets a fresh instance, so it
     * starts at 0.
     */
    private int proceeded;

    @Test
    public void stepOpensItsScreenAndAFinishedStepGoesOn() {
        ActivityController<SDKSplashActivity> controller = Robolectric.buildActivity(SDKSplashActivity.class).setup();
        SDKSplashActivity splash = controller.get();
        // The progress indicator shows while the chain works, before any step has opened a screen.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_progress).getVisibility());

        splash.navigate(2, () -> proceeded++);
        ShadowActivity.IntentForResult eula = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(SDKEulaActivity.class.getName(), eula.intent.getComponent().getClassName());
        // Step 2 maps to the EULA screen and is also its request code, so the result can be traced
        // back to the step.
        assertEquals(2, eula.requestCode);

        // The result is delivered while the splash is paused and the count is checked only after
        // resume, so the continuation runs when the splash is back in front.
        controller.pause();
        shadowOf(splash).receiveResult(eula.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        assertEquals(1, proceeded);
        assertFalse(splash.isFinishing());

        splash.navigate(3, () -> proceeded++);
        ShadowActivity.IntentForResult passcode = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(SDKPasscodeActivity.class.getName(), passcode.intent.getComponent().getClassName());
        // A cancel is delivered with no data and no pause; the splash finishes at once, and
        // proceeded stays at 1 because this step's continuation never runs.
        shadowOf(splash).receiveResult(passcode.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
        assertEquals(1, proceeded);
    }

    @Test
    public void aChainErrorIsShownAsALoginErrorThatCannotBeDismissedByBack() {
        SDKSplashActivity splash = Robolectric.buildActivity(SDKSplashActivity.class).setup().get();

        splash.onError(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_EULA_FETCH_FAILED));
        // Idling lets the dialog fragment transaction commit, so the tag lookup below finds it.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("error_dialog");
        // A non-cancelable dialog ignores back and outside taps, so the user can leave only
        // through the dialog's own buttons.
        assertFalse(dialog.isCancelable());
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        // SDK_CONTEXT_EULA_FETCH_FAILED is shown with the EULA-failure string, not with a generic
        // message.
        assertEquals(splash.getString(R.string.awsdk_message_eula_failure), message.getText().toString());
    }
}
