/*
 * Asks for a name for a signed PDF, checks it against the signed-documents folder, and passes the
 * final ".pdf" name to the host activity. newInstance stores a suggested name, and onCreateDialog
 * builds the AlertDialog and prefills it. The Save handler is attached only after the dialog is
 * shown, so a rejected name keeps the dialog open with an error on the input layout. The
 * "Document_Saving" user flow begins when the dialog is built; it ends on a successful save and
 * fails on cancel.
 */
package com.bradaria.pivd.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.crittercism.app.Crittercism;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileNameInputDialog extends DialogFragment {

    private static final String TAG = "FileNameInputDialog";
    private static final String KEY_FILE_NAME = "fileName";
    private TextInputEditText inputEditText;
    private TextInputLayout inputLayout;
    private String fileName;
    /**
     * The activity, held weakly; it supplies the AppUtil context and the dialog builder.
     */
    private WeakReference<Context> contextRef;

    public interface FileNameInputListener {
        void onFileNameEntered(@NonNull String fileName);
    }
    /**
     * Set in onAttach from the host activity, and called once per successful save.
     */
    private FileNameInputListener listener;

    public static FileNameInputDialog newInstance(String fileName) {
        FileNameInputDialog fragment = new FileNameInputDialog();
        Bundle args = new Bundle();
        // If the name is null, the field starts empty, because getString with a default returns
        // the default for a null value.
        args.putString(KEY_FILE_NAME, fileName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getButton returns null before the dialog is shown, so this runs from the show listener.
     * Replacing the button's view listener stops the automatic dismiss, so only onSaveClicked
     * decides when to close.
     */
    private void bindPositiveButton(AlertDialog dialog, DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(view -> onSaveClicked(dialog, view));
    }

    private void onSaveClicked(AlertDialog dialog, View view) {

        if (inputLayout != null) {
            File outputFormsDir = AppUtil.getInstance(contextRef.get()).getSignedDocsDir();
            // A null folder means there is nowhere to save, so the error is shown and the dialog
            // stays open.
            if (outputFormsDir == null) {
                inputLayout.setError(getString(R.string.pdf_signing_failed_space_not_available));
                Crittercism.leaveBreadcrumb("Document_Saving - external storage unavailable");
                return;
            } else {
                String formName = inputEditText.getText().toString();
                // A slash would be read as a folder separator, so "a/b" becomes "a_b.pdf". The
                // duplicate check below uses the replaced name, so "a/b" is compared with an
                // existing "a_b.pdf".
                String pdfFile = formName.replace('/', '_');

                // list() returns null when the folder cannot be read; the duplicate check is then
                // skipped and any name passes.
                String[] fileList = outputFormsDir.list();
                if (fileList != null) {
                    for (String file : fileList) {
                        // The names must match exactly, case included. Input "report" clashes with
                        // "report" or "report.pdf"; input "report.pdf" clashes with "report.pdf"
                        // or "report.pdf.pdf".
                        if (file.equals(pdfFile) || file.equals(pdfFile + ".pdf")) {
                            inputLayout.setError(getString(R.string.pdf_signing_doc_name_error));
                            return;
                        }
                    }
                }

                // "report" becomes "report.pdf" and "report.pdf" stays unchanged; empty input
                // becomes ".pdf".
                if (!pdfFile.endsWith(".pdf"))
                    pdfFile = pdfFile + ".pdf";

                // The flow is ended before the listener runs, so the save counts as finished even
                // if the listener then fails.
                Crittercism.endUserFlow("Document_Saving");
                listener.onFileNameEntered(pdfFile);
                dialog.dismiss();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            listener = (FileNameInputListener) context;
        } catch (ClassCastException e) {
            // The new exception carries the original one only as text appended to the message.
            throw new ClassCastException(getActivity().toString() + " must implement FileNameInputListener." + e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        contextRef = new WeakReference<>(getActivity());

        Crittercism.beginUserFlow("Document_Saving");
        // Reset first so that a missing arguments bundle still gives an empty field.
        fileName = "";

        if (getArguments() != null)
            fileName = getArguments().getString(KEY_FILE_NAME, "");

        // The root is null because the AlertDialog supplies the parent through setView.
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.text_input_dialog_fragment, null);
        inputEditText = (TextInputEditText) dialogLayout.findViewById(R.id.inputEditText);
        inputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.textInputLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
        builder.setTitle(getString(R.string.pdf_signing_doc_name)).setView(dialogLayout)
                .setPositiveButton(getString(R.string.pdf_signing_save), null)
                .setNegativeButton(getString(R.string.cancel).toUpperCase(), (dialog, which) -> {

                    // Cancelling fails the flow that was begun when the dialog was built.
                    Crittercism.leaveBreadcrumb("Document_Saving - Cancel btn clicked");
                    Crittercism.failUserFlow("Document_Saving");
                    dialog.dismiss();
                });
        AlertDialog alertDialog = builder.create();

        // Prefilled after the dialog is created; the user can edit the suggested name before
        // saving.
        inputEditText.setText(fileName);
        alertDialog.setOnShowListener(dialog -> bindPositiveButton(alertDialog, dialog));

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears a storage or duplicate-name error, so it disappears as soon as
                // the user types.
                inputLayout.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intentional.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Intentional.
            }
        });
        return alertDialog;
    }
}
