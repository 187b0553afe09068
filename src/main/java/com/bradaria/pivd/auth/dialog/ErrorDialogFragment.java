/*
 * Shows a one-button error alert whose text travels in the fragment arguments, so it should be
 * created through newInstance. A listener given to setPositiveListener before the dialog is built
 * replaces the default OK action, which just dismisses.
 */
package com.bradaria.pivd.auth.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.bradaria.pivd.R;

public class ErrorDialogFragment extends DialogFragment
{

    private static final String MESSAGE_KEY = "message";
    private DialogInterface.OnClickListener positiveListener;

    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments are set only by newInstance, so a fragment built with the bare constructor
        // has none and this line throws.
        String message = getArguments().getString(MESSAGE_KEY);
        DialogInterface.OnClickListener listener = positiveListener;
        if (listener == null) {
            listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.awsdk_fingerprint_error)
                .setTitle(R.string.title_error)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), listener)
                .create();
        return dialog;
    }

    /**
     * The listener lives only in this field, not in the arguments, so it must be set before
     * onCreateDialog runs, and a recreated fragment starts without it.
     */
    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }
}
