package com.pspdfkit.document.p;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pspdfkit.internal.DownloadProgressDialog;
import com.pspdfkit.internal.Preconditions;
import com.pspdfkit.internal.Utilities;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.reactivestreams.Publisher;

import java.text.NumberFormat;

/**
 * Retained dialog fragment that subscribes to a DownloadTask's progress, shows a progress dialog
 * in KB, and dismisses itself when the download completes or fails.
 */
public class DownloadDialogFragment extends DialogFragment {

    protected Dialog dialog;
    private @Nullable Disposable subscription;
    private DownloadTask downloadTask;
    private DownloadProgressDialog progressDialog;
    private boolean progressInitialized = false;
    private @Nullable DialogInterface.OnCancelListener cancelListener;

    /** Method to make sure that there is a {@link #dialog} object ready. This will
     * not {@code show()} the dialog. */
    private void ensureDialog() {
        if (dialog != null) {
            return;
        }
        // Creating the dialog also assigns progressDialog, which showProgress and updateProgress
        // depend on.
        dialog = createProgressDialog();
    }

    /** Helper to determine if the size is too large for us to display or simply unknown. */
    private boolean isUnknownOrTooLarge(@NonNull DownloadProgress progress) {
        // If we get -1 or the total bytes are larger than Integer.MAX_VALUE, we will want the dialog to show
        // indeterminate instead of determinate progress.
        return progress.totalBytes <= -1 || progress.totalBytes != (int) progress.totalBytes;
    }

    /** If the progress of a download is either unknown or too large to be displayed,
     * an indeterminate progress is shown. */
    private Publisher<DownloadProgress> downloadWithProgress(final DownloadTask downloadTask, @NonNull DownloadProgress progress) throws Exception {
        ensureDialog();
        // The check uses the first progress value only; later totals do not switch between
        // determinate and indeterminate modes.
        final boolean isUnknownOrTooLarge = isUnknownOrTooLarge(progress);
        showProgress(progress, isUnknownOrTooLarge);
        progressInitialized = true;
        if (isUnknownOrTooLarge) {
            // If the download is too large we would like to show an indeterminate loader.
            return downloadTask.getProgress().ignoreElements().toFlowable();
        } else {
            return downloadTask.getProgress();
        }
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setCancelListener(@Nullable DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void startDownload(@NonNull final DownloadTask downloadTask) {

        // Dispose of any currently running download.
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }

        // Start the new download.
        this.downloadTask = downloadTask;

        // The first emission sets up the dialog, and downloadWithProgress then resubscribes to
        // getProgress for the stream of updates.
        subscription = downloadTask.getProgress()
                // We only need the first progress update to setup the UI.
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((@NonNull DownloadProgress progress) -> {
                    return downloadWithProgress(downloadTask, progress);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.subscribers.DisposableSubscriber<DownloadProgress>() {
                    @Override
                    public void onNext(DownloadProgress downloadProgress) {
                        // After onCreateDialog resets progressInitialized, for example when the
                        // dialog is recreated, the new dialog must be set up again before it is
                        // updated.
                        if (!progressInitialized) {
                            showProgress(downloadProgress, isUnknownOrTooLarge(downloadProgress));
                            progressInitialized = true;
                        }

                        updateProgress(downloadProgress);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // State loss is allowed because the download can finish while the host
                        // activity is stopped.
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onComplete() {
                        dismissAllowingStateLoss();
                    }
                });
    }

    /**
     * Update the progress dialog to reflect the download progress.
     *
     * <p>Subclasses can override this to update other user interface elements to display
     * the download progress.</p>
     */
    protected void updateProgress(@NonNull DownloadProgress progress) {
        if (progressDialog != null) {
            // The value is in KB to match the max set in showProgress; for example, 3,145,728
            // bytes is shown as 3072.
            progressDialog.setProgress((int) (progress.bytesReceived / 1024));
        }
    }

    @Override
    public Dialog getDialog() {
        return super.getDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancel the download.
        if (subscription != null) {
            subscription.dispose();
        }
        if (downloadTask != null) {
            downloadTask.cancel();
        }

        // Call the user-provided cancel listener, if one exists.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained so the subscription and download task survive configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        Utilities.safelyDispose(subscription);
        subscription = null;
        super.onDestroy();
    }

    @Override
    public final @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        ensureDialog();
        progressInitialized = false;
        return this.dialog;
    }

    /** Clears the dismiss message of a retained dialog before its view is destroyed. */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Clearing the dismiss message stops the retained dialog from being dismissed when its
            // view is destroyed.
            dialog.setDismissMessage(null);
        }
        // Dropping the reference makes ensureDialog build a new dialog for the next
        // onCreateDialog.
        this.dialog = null;
        super.onDestroyView();
    }

    protected void showProgress(@NonNull DownloadProgress progress, final boolean isUnknownOrTooLarge) {
        if (isUnknownOrTooLarge) {
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressPercentFormat((NumberFormat) null);
            progressDialog.setProgressNumberFormat((String) null);
        } else {
            // totalBytes fits in an int here, and dividing by 1024 keeps the max in the same KB
            // unit as updateProgress.
            progressDialog.setMax((int) (progress.totalBytes / 1024));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressNumberFormat("%1d/%2d KB");
            progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
            // Progress will be updated in updateProgress().
        }
    }

    protected @NonNull Dialog createProgressDialog() {
        progressDialog = new DownloadProgressDialog(getActivity());
        progressDialog.setTitle("Downloading");
        // Both progress labels stay hidden until showProgress knows whether the total size is
        // known.
        progressDialog.setProgressNumberFormat((String) null);
        progressDialog.setProgressPercentFormat((NumberFormat) null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // All are updated in showProgress() above.
        progressDialog.setIndeterminate(true);

        if (Preconditions.needsColoredProgressDrawable()) {
            progressDialog.setProgressDrawable(new ColorDrawable(Color.RED));
        }

        return progressDialog;
    }
}
