package com.bradaria.pivd.task;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.bradaria.pivd.pdfSigning.SignedDocsDeleteJobService;

import java.util.concurrent.TimeUnit;

/**
 * Work that follows a completed activation: once a credential can sign documents, the daily job
 * that purges signed documents older than their retention time is scheduled.
 */
public final class PostActivationTask {

    private PostActivationTask() {
    }

    /**
     * @return true if the purge job is scheduled
     */
    public static boolean run(Context context) {
        JobInfo job = new JobInfo.Builder(SignedDocsDeleteJobService.JOB_ID,
                new ComponentName(context, SignedDocsDeleteJobService.class))
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .build();
        return context.getSystemService(JobScheduler.class).schedule(job) == JobScheduler.RESULT_SUCCESS;
    }
}
