/*
 * Shows a non-cancelable dialog with an indeterminate progress view and one message. newInstance
 * passes the message's string resource id as an argument, and onCreate reads it back; without
 * arguments the loading text is used. The dialog picks up the enrollment dialog theme when the
 * activity theme defines the primary application colour attribute.
 */
package com.lanrilor.login.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanrilor.core.R;

/**
 * A non-cancelable DialogFragment that shows an indeterminate progress with a message.
 */
public class LoadingDialogFragment extends DialogFragment {

    private static final String MESSAGE_KEY = "MessageResourceId";

    private int messageResId = R.string.awsdk_loading;

    public LoadingDialogFragment() {
        // Set in the constructor so that instances the framework recreates through this
        // constructor are also non-cancelable.
        setCancelable(false);
    }

    public static LoadingDialogFragment newInstance(@StringRes int messageResId) {
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_KEY, messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = this.getArguments();

        if (arguments != null) {
            // If arguments exist but lack the key, getInt yields 0, which is not a valid string
            // resource. Only newInstance sets arguments here, and it always writes the key.
            messageResId = arguments.getInt(MESSAGE_KEY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;
        TypedValue typedValue = new TypedValue();

        // The custom dialog style is used only when the activity theme resolves the primary colour
        // attribute; otherwise the builder uses its default theme.
        if (getActivity().getTheme().resolveAttribute(R.attr.awsdkApplicationColorPrimary, typedValue, true)) {
            builder = new AlertDialog.Builder(getActivity(), R.style.SimplifiedEnrollmentDialogTheme);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        // Inflated with no parent because the builder attaches it as the dialog's content view.
        View progress = LayoutInflater.from(getActivity()).inflate(R.layout.awsdk_indeterminate_loading_progress, null);
        TextView progressTextView = (TextView) progress.findViewById(R.id.awsdk_message);
        // Sets the text from a resource id, so messageResId must name a string resource.
        progressTextView.setText(messageResId);
        builder.setView(progress);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MESSAGE_KEY, messageResId);
    }
}
