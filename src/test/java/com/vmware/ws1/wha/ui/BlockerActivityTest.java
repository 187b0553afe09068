package com.vmware.ws1.wha.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.vmware.ws1.wha.worker.WorkHourPolicyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Work-hour access: blocking for a clock-in policy opens the blocker with its texts; retry reaches the callback. */
@RunWith(RobolectricTestRunner.class)
public class BlockerActivityTest {

    @Test
    public void clockInBlockShowsBlockerAndRetryCallsBack() {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] dismissed = {false};
        BlockUIImpl blockUI = new BlockUIImpl(app, () -> dismissed[0] = true);

        blockUI.showBlock(WorkHourPolicyType.CLOCK_IN);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<BlockerActivity> controller =
                Robolectric.buildActivity(BlockerActivity.class, started).setup();
        BlockerActivity activity = controller.get();
        assertEquals("You are not clocked in",
                ((TextView) activity.findViewById(com.vmware.ws1.wha.R.id.blocked_header)).getText().toString());
        assertEquals("You must clock in to use this app.",
                ((TextView) activity.findViewById(com.vmware.ws1.wha.R.id.blocked_details)).getText().toString());

        activity.findViewById(com.vmware.ws1.wha.R.id.retry_button).performClick();
        assertTrue(dismissed[0]);
        blockUI.dismiss();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blockerPausedAndResumedIsFinishedByDismiss() {
        ActivityController<BlockerActivity> controller = Robolectric.buildActivity(BlockerActivity.class).setup();
        controller.pause().resume();

        BlockerActivity.Companion.finishActivity();

        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
