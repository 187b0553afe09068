/*
 * Checks that PostActivationTask schedules the signed-documents purge, and that one run of
 * SignedDocsDeleteJobService removes only old files. The system clock is set before any file is
 * written, so every back-dated time and the service's age check share one base. Files go into the
 * signed-docs folder, its cache folder and a subfolder. onStartJob is then called directly with
 * null parameters, and the asserts right after it show the deletions are done before it returns.
 */
package com.bradaria.pivd.pdfSigning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Environment;
import android.os.SystemClock;

import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.task.PostActivationTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

/**
 * After an activation the daily purge job is scheduled; a run deletes the signed documents (and
 * their cached copies) older than 30 days and keeps newer ones and folders.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedDocsDeleteJobServiceTest {

    /**
     * Writes a four-byte PDF header and back-dates the file by ageMillis. The assert fails the
     * test if the file system refuses the timestamp.
     */
    private static File file(File dir, String name, long ageMillis) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[]{'%', 'P', 'D', 'F'});
        // the app's clock is Robolectric's, so the age is counted from it
        assertTrue(file.setLastModified(ShadowSystem.currentTimeMillis() - ageMillis));
        return file;
    }

    @Test
    public void activationSchedulesThePurgeWhichDeletesOnlyDocumentsOlderThan30Days() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The clock is set once before scheduling and before any file is written, so all ages
        // below are measured from this single moment.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(PostActivationTask.run(app));
        // The job is looked up by the service's own JOB_ID. Its target must be the purge service
        // and its period one day.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(SignedDocsDeleteJobService.JOB_ID);
        assertEquals(SignedDocsDeleteJobService.class.getName(), job.getService().getClassName());
        assertEquals(TimeUnit.DAYS.toMillis(1), job.getIntervalMillis());

        AppUtil appUtil = AppUtil.getInstance(app);
        File docs = appUtil.getSignedDocsDir();
        File cache = appUtil.getSignedDocsCacheDir();
        assertNotNull(docs);
        assertNotNull(cache);
        // Ages straddle the 30-day limit. 31 and 40 days are past it and 29 is not, so old and
        // oldCached must go while recent stays.
        File old = file(docs, "old.pdf", TimeUnit.DAYS.toMillis(31));
        File recent = file(docs, "recent.pdf", TimeUnit.DAYS.toMillis(29));
        File oldCached = file(cache, "old-cached.pdf", TimeUnit.DAYS.toMillis(40));
        File folder = new File(docs, "folder");
        // The folder may remain from an earlier run, so an existing directory is accepted as well
        // as a newly made one.
        assertTrue(folder.isDirectory() || folder.mkdir());
        // This file is 60 days old yet must survive. That shows the purge does not reach into
        // subfolders.
        File oldInFolder = file(folder, "kept.pdf", TimeUnit.DAYS.toMillis(60));

        boolean stillRunning = Robolectric.setupService(SignedDocsDeleteJobService.class).onStartJob(null);

        // false from onStartJob means no work is left running once the call returns.
        assertFalse(stillRunning);
        assertFalse(old.exists());
        assertFalse(oldCached.exists());
        assertTrue(recent.exists());
        assertTrue(oldInFolder.exists());
    }
}
