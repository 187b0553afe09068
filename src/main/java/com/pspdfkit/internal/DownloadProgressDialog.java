package com.pspdfkit.internal;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The progress dialog of a document download; the download dialog fragment sets its title, style
 * and progress.
 */
public class DownloadProgressDialog extends ProgressDialog {

    public DownloadProgressDialog(@NonNull Context context) {
        super(context);
    }
}
