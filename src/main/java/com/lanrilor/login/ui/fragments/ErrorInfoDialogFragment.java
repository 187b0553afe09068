/*
 * Shows an error as an alert dialog with an optional title and message and a dismiss button, and
 * keeps the title and message across recreation through the saved-state bundle. The themed dialog
 * style is used only when the activity theme defines the primary-color attribute, and show() skips
 * any tag already present in the manager.
 */
package com.lanrilor.login.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lanrilor.core.R;

public class ErrorInfoDialogFragment extends DialogFragment {
    private String message;
    private String title;

    private static final String messageKey = "MessageResourceId";
    private static final String titleKey = "titleResourceId";

    /**
     * Fragments are recreated through the public no-argument constructor, so after recreation the
     * title and message can come back only from the saved-state bundle.
     */
    public ErrorInfoDialogFragment() {

    }

    public ErrorInfoDialogFragment(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A key missing from the bundle (its value was empty when saved) reads back as null, which
        // the emptiness checks below skip just like an empty string.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString(messageKey);
            title = savedInstanceState.getString(titleKey);
        }

        AlertDialog.Builder builder;

        TypedValue primaryApplicationColor = new TypedValue();
        // Only when the activity theme resolves this attribute is the themed dialog style applied;
        // otherwise the dialog uses the activity's default theme.
        if (getActivity().getTheme().resolveAttribute(R.attr.awsdkApplicationColorPrimary, primaryApplicationColor, true)) {
            builder = new AlertDialog.Builder(getActivity(), R.style.SimplifiedEnrollmentDialogTheme);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setNegativeButton(R.string.awsdk_dialog_dismiss, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-empty values are stored, so a dialog without a title comes back without one.
        if (!TextUtils.isEmpty(message)) {
            outState.putString(messageKey, message);
        }

        if (!TextUtils.isEmpty(title)) {
            outState.putString(titleKey, title);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A second show with the same tag does nothing while the first fragment is still
        // registered, so repeated errors don't stack dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}
