/*
 * Alert dialog that shows a title and message with a negative button, a positive button and an
 * optional neutral skip button. When custom click listeners are passed in, they handle the clicks
 * and their labels default to Dismiss and Retry. Otherwise built-in handlers dismiss the dialog
 * and then finish the activity (negative, if finishActivityOnClose is set) or notify the
 * LockListener (positive calls onLock, skip calls onUnlock). Title, message, labels and the skip
 * flag go through saved instance state, but the listeners and finishActivityOnClose do not. A
 * dialog recreated from saved state therefore falls back to the built-in handlers.
 */
package com.lanrilor.login.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanrilor.core.R;
import com.lanrilor.login.ui.view.LockListener;

/**
 * A DialogFragment that shows a message to the user with dismiss, retry and optional skip buttons.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String TITLE_KEY = "title";
    private static final String SKIP_KEY = "skip";
    private static final String MESSAGE_KEY = "MessageResourceId";
    private static final String POSITIVE_KEY = "PositiveButtonLabel";
    private static final String NEGATIVE_KEY = "NegativeButtonLabel";

    /**
     * Null until setDialogListener is called. Without it, the built-in positive and skip handlers
     * only dismiss the dialog.
     */
    private LockListener dialogListener = null;
    private boolean skipEnabled;

    private String title;
    private String message;
    private boolean finishActivityOnClose;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private String positiveLabel;
    private String negativeLabel;

    /**
     * Used by the framework when it recreates the fragment, leaving every field at its default
     * until onCreateDialog restores saved state.
     */
    public MessageDialogFragment() {
    }

    /**
     * With only a positive listener, the negative button keeps the built-in dismiss handler.
     */
    public MessageDialogFragment(String title, String message, DialogInterface.OnClickListener positiveListener) {
        this.title = title;
        this.message = message;
        this.positiveListener = positiveListener;
    }

    public MessageDialogFragment(String title, String message, DialogInterface.OnClickListener positiveListener,
                                 String positiveLabel, DialogInterface.OnClickListener negativeListener, String negativeLabel) {
        this.title = title;
        this.message = message;
        this.negativeListener = negativeListener;
        this.negativeLabel = negativeLabel;
        this.positiveListener = positiveListener;
        this.positiveLabel = positiveLabel;
    }

    /**
     * No custom listeners, so both buttons use the built-in handlers, and the negative one
     * finishes the activity when the flag is true.
     */
    public MessageDialogFragment(String title, String message, boolean finishActivityOnClose) {
        this.title = title;
        this.message = message;
        this.finishActivityOnClose = finishActivityOnClose;
    }

    /**
     * Adds the neutral skip button, whose click reaches onUnlock on the dialog listener.
     */
    public MessageDialogFragment(String title, String message, boolean finishActivityOnClose, boolean skipEnabled) {
        this(title, message, finishActivityOnClose);
        this.skipEnabled = skipEnabled;
    }

    private void onSkipClicked(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (dialogListener != null) {
            dialogListener.onUnlock();
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (finishActivityOnClose) {
            // Finishes the host activity only for dialogs built with finishActivityOnClose set to
            // true.
            getActivity().finish();
        }
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (dialogListener != null) {
            dialogListener.onLock();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;

        // Saved values override constructor values. Keys that were never written come back as
        // null, because onSaveInstanceState skips an empty message or title.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString(MESSAGE_KEY);
            title = savedInstanceState.getString(TITLE_KEY);
            skipEnabled = savedInstanceState.getBoolean(SKIP_KEY);
            positiveLabel = savedInstanceState.getString(POSITIVE_KEY);
            negativeLabel = savedInstanceState.getString(NEGATIVE_KEY);
        }

        TypedValue typedValue = new TypedValue();

        if (getActivity().getTheme().resolveAttribute(R.attr.awsdkApplicationColorPrimary, typedValue, true)) {
            builder = new AlertDialog.Builder(getActivity(), R.style.SimplifiedEnrollmentDialogTheme);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        // Empty title or message is left unset rather than shown blank.
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (negativeListener != null) {
            // A null or empty custom label falls back to Dismiss. The same rule gives Retry for
            // the positive button below.
            String label = TextUtils.isEmpty(negativeLabel) ? getString(R.string.awsdk_dismiss) : negativeLabel;
            builder.setNegativeButton(label, negativeListener);
        } else {
            builder.setNegativeButton(R.string.awsdk_dismiss, (dialog, which) -> onNegativeClicked(dialog, which));
        }

        if (positiveListener != null) {
            String label = TextUtils.isEmpty(positiveLabel) ? getString(R.string.awsdk_retry) : positiveLabel;
            builder.setPositiveButton(label, positiveListener);
        } else {
            builder.setPositiveButton(R.string.awsdk_retry, (dialog, which) -> onPositiveClicked(dialog, which));
        }

        // The neutral button exists only when skip was requested or restored from saved state.
        if (skipEnabled) {
            builder.setNeutralButton(R.string.awsdk_skip, (dialog, which) -> onSkipClicked(dialog, which));
        }

        // Copies the fragment's non-cancelable setting onto the builder.
        if (!isCancelable()) {
            builder.setCancelable(false);
        }

        return builder.create();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!TextUtils.isEmpty(message)) {
            outState.putString(MESSAGE_KEY, message);
        }

        if (!TextUtils.isEmpty(title)) {
            outState.putString(TITLE_KEY, title);
        }

        outState.putBoolean(SKIP_KEY, skipEnabled);
        // Labels are written even when null. On restore, null labels fall back to the defaults.
        outState.putString(POSITIVE_KEY, positiveLabel);
        outState.putString(NEGATIVE_KEY, negativeLabel);
    }

    /**
     * The listener is not saved in instance state, so it must be set again on a recreated
     * instance.
     */
    public void setDialogListener(LockListener listener) {
        dialogListener = listener;
    }
}
