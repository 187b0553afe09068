/*
 * Stores one non-compliant BLOCK result, then checks that the violation intent resolves to
 * ComplianceViolationActivity and that the launched activity shows the store's BLOCK summary. The
 * result is stored before the activity is built, so the screen has a summary to read.
 */
package com.lanrilor.core.compliance;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ComplianceViolationActivityTest {

    @Test
    public void blockResultOpensTheBlockScreenWithItsSummary() {
        Context context = RuntimeEnvironment.getApplication();
        ComplianceManager.INSTANCE.initialize(context);
        ComplianceResultStore.INSTANCE.updatePolicyResults(Collections.singletonList(new ComplianceTaskResult(
                ComplianceStatus.NON_COMPLIANT, "OS version must not be below 999.", "OsPolicy", ComplianceAction.BLOCK, null)));

        Intent intent = ComplianceViolationActivity.getViolationIntent();
        // resolveActivity returns null when no declared activity matches the intent, which would
        // fail on the next line.
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ComplianceViolationActivity.class.getName(), target.activityInfo.name);

        ComplianceViolationActivity activity = Robolectric.buildActivity(ComplianceViolationActivity.class, intent).setup().get();
        TextView details = activity.findViewById(ResourceIds.ViewIds.policyViolationDetails);
        // Compared with the store's own summary, so the test follows the summary's wording rather
        // than a literal.
        assertEquals(ComplianceResultStore.INSTANCE.getUiSummary(ComplianceAction.BLOCK), details.getText().toString());
    }
}
