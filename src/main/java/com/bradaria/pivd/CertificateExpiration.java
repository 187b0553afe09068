package com.bradaria.pivd;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.bradaria.credentialsframework.certificate.Credentials;
import com.bradaria.credentialsframework.certificate.CredentialsHelper;
import com.bradaria.pivd.task.CertificateNotificationJob;
import com.bradaria.pivd.task.PivdManagedConfig;

import credentials.manager.CredentialsManager;

import org.koin.java.KoinJavaComponent;

import java.util.concurrent.TimeUnit;

/**
 * Expiry of the stored certificates: a certificate is EXPIRING within the warning period the
 * console sets (PivdManagedConfig, 30 days by default) and EXPIRED after its end date. The list
 * shows this state, and a reminder job (CertificateNotificationJob) notifies the user when the
 * earliest valid certificate enters its warning period.
 */
public final class CertificateExpiration {
    public static final int REMINDER_JOB_ID = 1002;
    private static final String CHANNEL_ID = "certificate_expiration";
    private static final int NOTIFICATION_ID = 1002;

    public enum ExpirationState {
        VALID,
        EXPIRING,
        EXPIRED
    }

    private CertificateExpiration() {
    }

    private static long warningPeriodMillis() {
        return TimeUnit.DAYS.toMillis(PivdManagedConfig.getCertificateExpiryWarningPeriod());
    }

    public static ExpirationState getExpirationState(long expiry) {
        long now = System.currentTimeMillis();
        if (expiry <= now) {
            return ExpirationState.EXPIRED;
        }
        if (expiry - now <= warningPeriodMillis()) {
            return ExpirationState.EXPIRING;
        }
        return ExpirationState.VALID;
    }

    /**
     * Shows the expiry date, in red once the certificate is expiring or expired.
     */
    public static void setExpirationText(Context context, TextView textView, long expiry) {
        textView.setText(CredentialsHelper.formatDate(expiry));
        if (getExpirationState(expiry) != ExpirationState.VALID) {
            textView.setTextColor(Color.RED);
        }
    }

    public static void showExpirationAlert(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.cert_expiration)
                .setMessage(PivdManagedConfig.getCertificateExpiryWarningMessage())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Schedules the reminder for the start of the warning period of the given expiry; no reminder
     * is scheduled for 0 (no valid certificate).
     */
    public static void scheduleExpirationReminder(Context context, long expiry) {
        if (expiry <= 0) {
            return;
        }
        long delay = Math.max(0, expiry - warningPeriodMillis() - System.currentTimeMillis());
        JobInfo job = new JobInfo.Builder(REMINDER_JOB_ID, new ComponentName(context, CertificateNotificationJob.class))
                .setMinimumLatency(delay)
                .setPersisted(false)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    public static void cancelExpirationReminder(Context context) {
        context.getSystemService(JobScheduler.class).cancel(REMINDER_JOB_ID);
    }

    /**
     * Posts a notification when a stored certificate is expiring or expired; returns whether it did.
     */
    public static boolean checkExpiration(Context context) {
        CredentialsManager manager = KoinJavaComponent.get(CredentialsManager.class);
        boolean due = false;
        for (Credentials credentials : manager.getAll()) {
            if (getExpirationState(credentials.expiry) != ExpirationState.VALID) {
                due = true;
                break;
            }
        }
        if (!due) {
            return false;
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.cert_expiration), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = launch == null ? null
                : PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(R.string.cert_expiration))
                .setContentText(PivdManagedConfig.getCertificateExpiryWarningMessage())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        return true;
    }
}
