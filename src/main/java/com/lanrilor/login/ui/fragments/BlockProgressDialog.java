/*
 * Shows a dialog that cannot be cancelled, wrapping a progress layout with an optional text
 * message. The message comes in through the fragment arguments, is written to the saved state for
 * recreation, and can be changed while the dialog is showing through setMessage. setMessage
 * updates the text view that onCreateDialog caches.
 */
package com.lanrilor.login.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lanrilor.core.R;

public class BlockProgressDialog extends DialogFragment {

    public static final String DIALOG_TAG = "UIBlockProgressDialog";

    public static final String MESSAGE_KEY = "MessageResourceId";

    private String message;
    private TextView messageView;

    public static BlockProgressDialog newInstance(String message){
        BlockProgressDialog fragment = new BlockProgressDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes precedence over the original arguments, so a message changed by
        // setMessage survives recreation. A message already held in the field is not overwritten,
        // and if no key is found the field stays null and the layout's default text is kept.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (message == null) {
            message = args.getString(MESSAGE_KEY);
        }

        final TypedValue typedValue = new TypedValue();
        AlertDialog.Builder builder;
        // The themed dialog style is used only when the activity theme defines the primary-color
        // attribute; otherwise the default dialog theme applies.
        if (getActivity().getTheme().resolveAttribute(R.attr.awsdkApplicationColorPrimary, typedValue, true)) {
            builder = new AlertDialog.Builder(getActivity(), R.style.SimplifiedEnrollmentDialogTheme);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        View progressDialogContainer = getActivity().getLayoutInflater().inflate(R.layout.awsdk_progress_dialog, null);
        messageView = progressDialogContainer.findViewById(R.id.progress_text);
        builder.setView(progressDialogContainer);

        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        // This and the outside-touch setting below block both cancel paths, so the dialog closes
        // only when code dismisses it.
        setCancelable(false);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null or empty message is not written, so after recreation the key is absent and the
        // layout's default text shows.
        if (!TextUtils.isEmpty(message)) {
            outState.putString(MESSAGE_KEY, message);
        }
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // Showing is skipped when a fragment with this tag already exists, so repeated calls do
        // not stack dialogs. Running the pending transactions at once makes the new fragment
        // visible to the next findFragmentByTag check.
        if (fm.findFragmentByTag(tag) == null) {
            super.show(fm, tag);
            fm.executePendingTransactions();
        }
    }

    public void setMessage(String newMessage){
        message = newMessage;
        // Before the dialog is built only the field changes, and onCreateDialog applies it later.
        if(getDialog() != null && messageView != null){
            this.messageView.setText(message);
        }
    }
}
