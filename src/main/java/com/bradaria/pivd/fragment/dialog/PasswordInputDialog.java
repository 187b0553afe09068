/*
 * Collects a password in a masked single-line field and lets the host activity, through
 * PasswordInputListener, both check it and receive it. The OK button is bound after the dialog
 * shows, so a wrong password keeps the dialog open with an error text until the field is edited.
 * Cancel shows a toast and finishes the host activity. The helper text, the error text and the
 * choice between a numeric and a text keyboard come from the arguments written by newInstance.
 */
package com.bradaria.pivd.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanrilor.util.LanriLorLog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bradaria.pivd.R;

import java.lang.ref.WeakReference;

public class PasswordInputDialog extends DialogFragment {
    private static final String TAG = "PasswordInputDialog";
    private static final String KEY_HELPER_TEXT = "helper_text";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_ERROR_TEXT = "error_text";

    private TextInputEditText inputEditText;
    private TextInputLayout inputLayout;
    private PasswordInputListener listener;
    private WeakReference<Context> contextRef;

    public interface PasswordInputListener {
        void onPasswordEntered(String password);
        boolean isPasswordValid(String password);
    }

    /**
     * Empty helper or error strings are not stored, so the dialog then shows no helper text and
     * the default incorrect-password message. The inputType value is only ever compared against
     * TYPE_CLASS_NUMBER.
     */
    public static PasswordInputDialog newInstance(String helperText, String errorText, int inputType) {
        PasswordInputDialog dialog = new PasswordInputDialog();
        // The initial capacity covers the three possible keys.
        Bundle args = new Bundle(3);

        if (!TextUtils.isEmpty(helperText))
            args.putString(KEY_HELPER_TEXT, helperText);

        if (!TextUtils.isEmpty(errorText))
            args.putString(KEY_ERROR_TEXT, errorText);

        args.putInt(KEY_INPUT_TYPE, inputType);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Binding the positive button after show bypasses the builder's auto-dismiss, so
     * onSubmitClicked decides whether to close.
     */
    private void bindPositiveButton(AlertDialog dialog, DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(view -> onSubmitClicked(dialog, view));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            listener = (PasswordInputListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement PasswordInputListener." + e);
        }
    }

    /**
     * The listener validates first and receives the text only if isPasswordValid returns true. A
     * null Editable counts as invalid.
     */
    private void onSubmitClicked(AlertDialog dialog, View view) {
        Editable textEntered = inputEditText.getText();

        if (textEntered != null && listener.isPasswordValid(textEntered.toString())) {
            listener.onPasswordEntered(inputEditText.getText().toString());
            dialog.dismiss();
        } else {
            LanriLorLog.error(TAG, "User entered password is incorrect.");
            // The caller's error text is used if one was given, else the default resource.
            inputLayout.setError(getArguments().getString(KEY_ERROR_TEXT, getString(R.string.cert_manual_import_passwd_incorrect)));
        }
    }

    /**
     * Cancelling ends the whole host activity, not just the dialog.
     */
    private void onCancelClicked(DialogInterface dialogInterface, int which) {
        Toast.makeText(contextRef.get(), R.string.cert_manual_import_cancelled, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        contextRef = new WeakReference<>(getActivity());
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.text_input_dialog_fragment, null);
        inputEditText = (TextInputEditText) dialogLayout.findViewById(R.id.inputEditText);
        inputLayout = (TextInputLayout) dialogLayout.findViewById(R.id.textInputLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
        builder.setTitle(getString(R.string.cert_manual_import)).setView(dialogLayout)
                .setPositiveButton(getString(R.string.ok).toUpperCase(), null)
                .setNegativeButton(getString(R.string.cancel).toUpperCase(), (dialogInterface, which) -> onCancelClicked(dialogInterface, which));
        AlertDialog alertDialog = builder.create();
        // Outside touches are ignored, so the user must submit or cancel.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(dialog -> bindPositiveButton(alertDialog, dialog));

        inputLayout.setHelperText(getArguments().getString(KEY_HELPER_TEXT, null));
        inputEditText.setSingleLine();

        // Example: passing TYPE_CLASS_NUMBER gives a numeric password keyboard, while any other
        // value, or none, gives a text password keyboard.
        if (getArguments().getInt(KEY_INPUT_TYPE, InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_NUMBER)
            inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        else
            inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The transformation masks the characters whichever input type was chosen.
        inputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intentional.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After a rejection, the first edit removes the error.
                if (inputLayout.getError() != null)
                    inputLayout.setError(null);
            }
        });
        return alertDialog;
    }
}
