package com.lanrilor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.lanrilor.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The feedback screen the shake gesture opens: a filled form becomes an e-mail to send, a form with
 * a bad address is held back with the field marked.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackActivity fill(String email) {
        return fill(email, 1);
    }

    private FeedbackActivity fill(String email, int category) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (category >= 0) {
            ((Spinner) activity.findViewById(R.id.awsdk_sp_feedback_type)).setSelection(category);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) activity.findViewById(R.id.awsdk_et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.awsdk_et_customer)).setText("Alice");
        ((EditText) activity.findViewById(R.id.awsdk_et_feedback)).setText("The unlock screen is slow");
        ((RatingBar) activity.findViewById(R.id.awsdk_rating_bar)).setRating(4f);
        activity.findViewById(R.id.awsdk_btn_send).performClick();
        return activity;
    }

    @Test
    public void filledFormIsSentAsAnEmail() {
        FeedbackActivity activity = fill("alice@example.test");

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertNotNull(email);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("The unlock screen is slow"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badAddressKeepsTheForm() {
        FeedbackActivity activity = fill("not-an-address");

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertNotNull(((EditText) activity.findViewById(R.id.awsdk_et_email)).getError());
    }

    @Test
    public void formWithoutCategoryIsHeldBack() {
        FeedbackActivity activity = fill("alice@example.test", -1);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
