/*
 * Runs ProcessQrCodeTask on two scanned strings. An enrollment link gives back its host and
 * ActivationCode query value in a Bundle; a bare URL with no parameters is refused.
 */
package com.lanrilor.login.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.lanrilor.core.task.TaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server URL screen's QR path: a scanned enrollment link gives the console host and group id.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessQrCodeTaskTest {

    @Test
    public void enrollmentLinkGivesServerAndGroupId() {
        TaskResult result = new ProcessQrCodeTask(RuntimeEnvironment.getApplication(),
                "https://console.example.test/enroll?ActivationCode=GROUP7").execute();

        assertEquals(44, result.getCode());
        Bundle bundle = (Bundle) result.getData();
        // The bundle holds the host alone, without scheme or path, under ServerURL, and the
        // ActivationCode value under gid.
        assertEquals("console.example.test", bundle.getString("ServerURL"));
        assertEquals("GROUP7", bundle.getString("gid"));
    }

    @Test
    public void codeWithoutParametersIsRefused() {
        TaskResult result = new ProcessQrCodeTask(RuntimeEnvironment.getApplication(), "https://console.example.test/").execute();

        // A URL with no query is refused even though its host could be read.
        assertFalse(result.isSuccess());
        assertEquals(43, result.getCode());
    }
}
