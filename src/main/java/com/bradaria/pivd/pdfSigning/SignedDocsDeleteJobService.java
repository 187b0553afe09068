/*
 * Deletes regular files older than thirty days from the signed-documents directory and its cache
 * directory, both looked up through AppUtil and skipped when null. All the work runs synchronously
 * inside onStartJob, so the job is already finished when that method returns.
 */
package com.bradaria.pivd.pdfSigning;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.annotation.NonNull;

import com.lanrilor.util.LanriLorLog;
import com.bradaria.pivd.AppUtil;

import java.io.File;

/**
 * This service deletes any files created by signed document provider which are older than retention time.
 */
public class SignedDocsDeleteJobService extends JobService {
    private static final String TAG = "SignedDocsDeleteJobService";
    public static final int JOB_ID = 1001;

    /**
     * Deletes the files of the given directory that are older than the retention time.
     */
    private void deleteOldFiles(@NonNull final File directory) {
        final File[] files = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so nothing is
        // deleted then.
        if (files != null && files.length > 0) {
            for (final File file : files) {
                // Only top-level files are checked, so subdirectories and their contents stay.
                if (file.isDirectory()) {
                    continue;
                }
                long lastModified = file.lastModified();
                if (isOlderThanRetention(lastModified)) {
                    file.delete();
                }
            }
        }
    }

    // Retention time is 30 days in milliseconds.
    private boolean isOlderThanRetention(long lastModified) {
        // 30 days × 86,400,000 ms per day = 2,592,000,000 ms, the threshold an age must exceed.
        return (System.currentTimeMillis() - lastModified) > 2592000000L;
    }

    @Override
    public boolean onStartJob(JobParameters parameterset) {
        LanriLorLog.info(TAG, "Signed Docs deletion job service starting.");

        final File signedDocsDir = AppUtil.getInstance(getApplicationContext()).getSignedDocsDir();
        if (signedDocsDir != null) {
            deleteOldFiles(signedDocsDir);
        }

        final File signedDocsCacheDir = AppUtil.getInstance(getApplicationContext()).getSignedDocsCacheDir();
        if (signedDocsCacheDir != null) {
            deleteOldFiles(signedDocsCacheDir);
        }

        // False tells the scheduler the work is complete and no background work remains.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to retry the job if it is stopped.
        return false;
    }
}
