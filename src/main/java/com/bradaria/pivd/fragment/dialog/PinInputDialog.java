/*
 * Checks a typed PIN before letting the host activity continue. The Confirm handler hashes the
 * input through AppUtil and compares the hash with the stored PIN hash. On a match it replaces any
 * keystore PIN with its hash, calls the host's PinInputListener and closes. On a mismatch it shows
 * an error that clears on the next edit. Cancel closes the dialog without calling the listener.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanrilor.util.LanriLorLog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.bradaria.pivd.AppUtil;
import com.bradaria.pivd.R;

import java.lang.ref.WeakReference;

public class PinInputDialog extends DialogFragment {

    private static final String TAG = "PINInputDialog";
    private TextInputEditText pinInput;
    /**
     * Set in onAttach; its only call is onPinVerified after a matching PIN.
     */
    private PinInputListener listener;

    public interface PinInputListener {
        void onPinVerified();
    }
    private TextInputLayout pinLayout;
    /**
     * The activity, held weakly; it provides the inflater, the builder context and the AppUtil
     * context.
     */
    private WeakReference<FragmentActivity> activityRef;

    public static PinInputDialog newInstance() {
        return new PinInputDialog();
    }

    /**
     * Bound from the show listener because the button exists only after show. Replacing its click
     * listener keeps the dialog open after a wrong PIN.
     */
    private void bindPositiveButton(AlertDialog dialog, DialogInterface dialogInterface) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(view -> onConfirmClicked(dialog, view));
    }

    private void onConfirmClicked(AlertDialog dialog, View view) {
        AppUtil appUtil = AppUtil.getInstance(activityRef.get().getApplicationContext());
        String storedPin = appUtil.getStoredPin();
        // The typed text is taken as a char array through SecureBuffers; the same array is hashed
        // here and again in the keystore branch.
        char[] pin = com.lanrilor.crypto.keyderivation.SecureBuffers.registerEditable(pinInput.getText(), 100);
        String pinHash = appUtil.hashPin(pin);

        // An empty or null hash never matches, even if the stored value is also empty; the
        // comparison is an exact string match against storedPin.
        if (!TextUtils.isEmpty(pinHash) && pinHash.equals(storedPin)) {
            if (appUtil.hasKeystorePin()) {
                // after entering the pin, replace the keystore pin with its hash
                appUtil.setKeystorePin("");
                appUtil.setKeystorePinHash256(appUtil.hashPin(pin));
            }

            // The listener runs before the dismiss, while the dialog is still on screen.
            listener.onPinVerified();
            dialog.dismiss();
        } else {
            LanriLorLog.error(TAG, "Pin authentication failed.");
            // The error stays on the layout until the next edit clears it.
            pinLayout.setError(getString(R.string.pin_incorrect));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host activity that does not implement PinInputListener makes attaching fail with a
            // ClassCastException.
            listener = (PinInputListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement PINInputListener." + e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        activityRef = new WeakReference<>(getActivity());

        // The root is null because the dialog supplies the parent through setView.
        View dialogLayout = activityRef.get().getLayoutInflater().inflate(R.layout.text_input_dialog_fragment, null);
        pinInput = (TextInputEditText) dialogLayout.findViewById(R.id.inputEditText);
        pinLayout = (TextInputLayout) dialogLayout.findViewById((R.id.textInputLayout));

        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        builder.setTitle(getString(R.string.pdf_signing_pin_check)).setView(dialogLayout)
                .setPositiveButton(getString(R.string.ok).toUpperCase(), null)
                .setNegativeButton(getString(R.string.cancel).toUpperCase(), (dialogInterface, which) -> dialogInterface.dismiss());

        AlertDialog alertDialog = builder.create();
        // Only touches outside the dialog are blocked; the buttons still close it through their
        // handlers.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(dialog -> bindPositiveButton(alertDialog, dialog));

        // Single line, password input type and masking keep the PIN hidden as it is typed.
        pinInput.setSingleLine();
        pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears the "incorrect" error so the next attempt starts clean.
                pinLayout.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intentional.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Intentional.
            }
        });
        return alertDialog;
    }
}
