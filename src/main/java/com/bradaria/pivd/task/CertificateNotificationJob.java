/*
 * Scheduled job that runs the certificate expiration check synchronously on the application
 * context, then reports itself finished without rescheduling, so the system keeps no pending work.
 */
package com.bradaria.pivd.task;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.bradaria.pivd.CertificateExpiration;

public class CertificateNotificationJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        final Context context = getApplicationContext();
        CertificateExpiration.checkExpiration(context);
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

}
